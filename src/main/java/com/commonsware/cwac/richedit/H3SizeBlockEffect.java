/*
 * Applies and reads a third-level heading on whole lines. applyToSelection strips every HSpan in
 * the extended range, whatever its level, and then adds an H3Span when the argument is non-null.
 * existsInSelection and valueInSelection inspect only H3Span in the plain selection.
 */
package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.Spanned;

import com.commonsware.cwac.richtextutils.Selection;

import java.lang.ref.WeakReference;

public class H3SizeBlockEffect extends Effect<Float> {

	private double mSizeModifier = 0;

	public H3SizeBlockEffect(double sizeModifier) {
		mSizeModifier = sizeModifier;
	}

	@Override
	public boolean existsInSelection(RichEditText editor) {
		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		return getH3Spans(str, selection).length > 0;
	}

	@Override
	public Float valueInSelection(RichEditText editor) {
		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		// A zero start floors the reported maximum modifier at 0.
		float size = 0;

		H3Span[] spans = getH3Spans(str, selection);

		if ( spans.length > 0 ) {
			for ( H3Span span : spans ) {
				if ( size < span.getSizeChange() ) {
					size = (float) span.getSizeChange();
				}
			}
		} else {
			// Null, not 0, means no third-level heading overlaps the selection.
			return null;
		}
		return size;
	}

	@Override
	public void applyToSelection(RichEditText editor, Float proportion) {
		Spannable str = editor.getText();

		// The same widened range serves both removal and insertion.
		Selection selection = new Selection(editor).extendToFullLine(str, 0);

		for (HSpan c : getHSpans(str, selection)) {

			str.removeSpan(c);

		}

		if (proportion != null) {
			// The span's size comes from mSizeModifier; proportion only decides whether a span is
			// added at all. EXCLUSIVE_EXCLUSIVE stops text typed at either edge from joining the
			// heading.
			str.setSpan(new H3Span(mSizeModifier, new WeakReference<>(editor.getContext())), selection.getStart(), selection.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private H3Span[] getH3Spans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(), H3Span.class);
	}

	private HSpan[] getHSpans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(), HSpan.class);
	}

	private CustomStyleSpan[] getCustomSpans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(), CustomStyleSpan.class);
	}
}
