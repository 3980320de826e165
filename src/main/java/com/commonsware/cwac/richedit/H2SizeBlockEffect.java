/*
 * Applies and reads a second-level heading on whole lines. applyToSelection removes every HSpan
 * subclass in the range given by extendToFullLine, so any other heading level is replaced, and
 * then adds an H2Span for a non-null argument. The query methods look only at H2Span in the
 * unextended selection.
 */
package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.Spanned;

import com.commonsware.cwac.richtextutils.Selection;

import java.lang.ref.WeakReference;

public class H2SizeBlockEffect extends Effect<Float> {

	private double mSizeModifier = 0;

	public H2SizeBlockEffect(double sizeModifier) {
		mSizeModifier = sizeModifier;
	}

	@Override
	public boolean existsInSelection(RichEditText editor) {
		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		return getH2Spans(str, selection).length > 0;
	}

	@Override
	public Float valueInSelection(RichEditText editor) {
		Selection selection = new Selection(editor);

		Spannable str = editor.getText();

		// A zero start means the largest modifier is reported, never less than 0.
		float size = 0;

		H2Span[] spans = getH2Spans(str, selection);

		if ( spans.length > 0 ) {
			for ( H2Span span : spans ) {
				if ( size < span.getSizeChange() ) {
					size = (float) span.getSizeChange();
				}
			}
		} else {
			// Null tells callers that no second-level heading touches the selection.
			return null;
		}
		return size;
	}

	@Override
	public void applyToSelection(RichEditText editor, Float proportion) {
		Spannable str = editor.getText();

		// Clearing and re-adding over the same full-line range keeps one heading per line.
		Selection selection = new Selection(editor).extendToFullLine(str, 0);

		for (HSpan c : getHSpans(str, selection)) {

			str.removeSpan(c);

		}

		if (proportion != null) {
			// EXCLUSIVE_EXCLUSIVE keeps text typed just outside the range out of the heading; the
			// size comes from mSizeModifier, not from proportion.
			str.setSpan(new H2Span(mSizeModifier, new WeakReference<>(editor.getContext())), selection.getStart(), selection.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private H2Span[] getH2Spans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(), H2Span.class);
	}

	private HSpan[] getHSpans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(), HSpan.class);
	}

	private CustomStyleSpan[] getCustomSpans(Spannable str, Selection selection) {
		return str.getSpans(selection.getStart(), selection.getEnd(), CustomStyleSpan.class);
	}
}
