package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Text colour, as ForegroundColorSpans (the editor's lexical highlighting).
 */
public class ForegroundColorEffect {

	/**
	 * Colours start..end with color, or takes the colour off it when color is null. Colour spans
	 * that stick out of the range keep their colour outside it.
	 */
	public void applyToPresetSelection(RichEditText editor, int start, int end, Integer color) {
		Spannable str = editor.getText();

		// Span 0..10 with the range 3..6: 0..3 and 6..10 keep their old colour, and 3..6 gets the
		// new one or none.
		for (ForegroundColorSpan span : str.getSpans(start, end, ForegroundColorSpan.class)) {
			int spanStart = str.getSpanStart(span);
			int spanEnd = str.getSpanEnd(span);
			str.removeSpan(span);

			if (spanStart < start) {
				// The parts kept are exclusive at both ends, so text typed at their edges gets no
				// colour.
				str.setSpan(new ForegroundColorSpan(span.getForegroundColor()), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (spanEnd > end) {
				str.setSpan(new ForegroundColorSpan(span.getForegroundColor()), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		if (color != null) {
			// Exclusive at both ends too: text typed next to the range is not coloured.
			str.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
