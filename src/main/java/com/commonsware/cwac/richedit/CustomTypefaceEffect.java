package com.commonsware.cwac.richedit;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;

import com.commonsware.cwac.richtextutils.Selection;

/**
 * An effect that represents a custom typeface on a section of text.
 *
 */
public class CustomTypefaceEffect extends Effect<Typeface> {

	/**
	 * Returns every CustomTypefaceSpan overlapping the selection, including ones that extend past
	 * either end.
	 */
	public CustomTypefaceSpan[] getStringSpans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(), CustomTypefaceSpan.class);
	}

	/**
	 * Returns the typeface of the first overlapping span, or null when none overlaps.
	 */
	public Typeface getTypeface(RichEditText editor) {
		
		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		CustomTypefaceSpan[] spans = getStringSpans(str, selection);
		
		if ( spans.length > 0) {
			return spans[0].getTypeface();
		} else {
			return null;
		}

	}
	
	@Override
	public boolean existsInSelection(RichEditText editor) {

		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		return getStringSpans(str, selection).length > 0;

	}

	/**
	 * Returns null in every case, even when typeface spans are present.
	 */
	@Override
	public Typeface valueInSelection(RichEditText editor) {
		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		CustomTypefaceSpan[] spans = getStringSpans(str, selection);
		if ( spans.length > 0 ) {
			// TODO: Need to properly keep track of which typeface is in use.
		}
		return null;
	}

	/**
	 * Apply the desired Typeface to the selected region. Passing a
	 * <code>null</code> clears the desired Typeface.
	 * 
	 * @param editor
	 *            the editor
	 * @param val
	 *            the typeface to apply to the selection
	 */
	@Override
	public void applyToSelection(RichEditText editor, Typeface val) {
		
		applyToSpannable(editor.getText(), new Selection(editor), val);
		
		
	}
	
	/**
	 * Removes every overlapping span, applies val to the selection, then restores the parts that
	 * stuck out before and after it. For example, a span over 0..10 with selection 3..6 becomes
	 * spans 0..3 and 6..10 around the new one.
	 */
	void applyToSpannable(Spannable str, Selection selection, Typeface val) {
		
		// The sentinels MAX_VALUE and -1 mean no span extended past that edge.
		int start = Integer.MAX_VALUE, end = -1;
		Typeface previous = null, next = null;

		for (CustomTypefaceSpan span : getStringSpans(str, selection)) {

			int spanStart = str.getSpanStart(span);

			if (spanStart < selection.getStart()) {

				start = Math.min(start, spanStart);
				previous = span.getTypeface();

			}

			int spanEnd = str.getSpanEnd(span);

			if (spanEnd > selection.getEnd()) {

				end = Math.max(end, spanEnd);
				next = span.getTypeface();

			}

			// Removed even when it extends past the selection; the overhang is recreated below.
			str.removeSpan(span);

		}

		// A null val leaves the selection with no typeface span, which clears it.
		if (val != null) {

			str.setSpan(new CustomTypefaceSpan(val), selection.getStart(),
					selection.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		// Each leftover span keeps the typeface of the span that overhung on its side.
		if (start < Integer.MAX_VALUE) {
			str.setSpan(new CustomTypefaceSpan(previous), start,
					selection.getStart(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (end > -1) {

			str.setSpan(new CustomTypefaceSpan(next), selection.getEnd(),
					end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
	}
	
}
