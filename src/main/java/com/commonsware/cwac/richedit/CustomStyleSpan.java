package com.commonsware.cwac.richedit;

import android.text.style.StyleSpan;

/**
 * The bold or italic span that StyleEffect puts on the text and the Markdown reader builds.
 */
public class CustomStyleSpan extends StyleSpan {

	/**
	 * style is a Typeface constant; StyleEffect matches any StyleSpan of that style.
	 */
	public CustomStyleSpan(int style) {
		super(style);
	}
}
