package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.style.URLSpan;

import com.commonsware.cwac.richtextutils.Selection;

/**
 * Container class for a URLSpan that can be applied to
 * a selection.
 *
 */
public class URLEffect extends AbstractStringEffect<URLSpan>{

	/**
	 * Returns every URLSpan overlapping the selection, including ones that extend past its edges.
	 */
	@Override
	public URLSpan[] getStringSpans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(), URLSpan.class);
	}

	@Override
	public String getStringForSpan(URLSpan span) {
		return span.getURL();
	}

	/**
	 * Wraps the string given in a URLSpan as is, with no check on its form.
	 */
	@Override
	public URLSpan buildStringSpan(String val) {
		
		return new URLSpan(val);
		
	}
	
	
	
}
