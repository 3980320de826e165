package com.commonsware.cwac.richedit;

/**
 * A quoted line (Markdown "> "), drawn with a stripe of the given colour before it.
 */
public class QuoteSpan extends android.text.style.QuoteSpan {

	/**
	 * LineEffect finds quotes by this subclass, not the platform QuoteSpan.
	 */
	public QuoteSpan(int color) {
		super(color);
	}
}
