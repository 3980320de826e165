/*
 * Applies and reads a centered title heading on whole lines. applyToSelection clears every heading
 * span in the widened range and, for a non-null argument, adds one H1Span. existsInSelection and
 * valueInSelection look only at H1Span instances in the unwidened selection.
 */
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import com.commonsware.cwac.richtextutils.Selection;

import java.lang.ref.WeakReference;

public class H1SizeBlockEffect extends Effect<Float> {
	
	private double mSizeModifier = 0;

	public H1SizeBlockEffect(double sizeModifier) {
		mSizeModifier = sizeModifier;
	}

	@Override
	public boolean existsInSelection(RichEditText editor) {
		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		return getH1Spans(str, selection).length > 0;
	}

	@Override
	public Float valueInSelection(RichEditText editor) {
		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		// Because this starts at 0, the result is the largest modifier found, floored at 0; spans
		// with modifiers 0.8 and 1.2 give 1.2.
		float size = 0;

		H1Span[] spans = getH1Spans(str, selection);

		if ( spans.length > 0 ) {
			for ( H1Span span : spans ) {
				if ( size < span.getSizeChange() ) {
					size = (float) span.getSizeChange();
				}
			}
		}
		else {
			// Null rather than 0 signals that no title span touches the selection.
			return null;
		}
		return size;
	}

	@Override
	public void applyToSelection(RichEditText editor, Float proportion) {
		Spannable str = editor.getText();

		// Removal and the new span both use this widened range, so a heading always covers whole
		// lines.
		Selection selection = new Selection(editor).extendToFullLine(str, 0);

		// Querying HSpan.class also returns H2Span and H3Span, so any other heading level on these
		// lines is replaced.
		for (HSpan c : getHSpans(str, selection)) {

			str.removeSpan(c);

		}

		// The Float's value is never read; only null versus non-null matters, and the size always
		// comes from mSizeModifier.
		if (proportion != null) {
			str.setSpan(new H1Span(mSizeModifier, new WeakReference<Context>(editor.getContext())), selection.getStart(),
					selection.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private H1Span[] getH1Spans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(),
				H1Span.class);
	}

	private HSpan[] getHSpans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(),
				HSpan.class);
	}

	private CustomStyleSpan[] getCustomSpans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(),
				CustomStyleSpan.class);
	}

}
