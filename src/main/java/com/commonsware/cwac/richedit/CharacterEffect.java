package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.Spanned;

import com.commonsware.cwac.richtextutils.Selection;

import java.util.ArrayList;
import java.util.List;

/**
 * An on/off effect made of one kind of character span (bold, italics, strike-through).
 */
public abstract class CharacterEffect extends Effect<Boolean> {

	/** Whether span is one of this effect's spans. */
	abstract boolean isEffectSpan(Object span);

	abstract Object newSpan();

	/**
	 * Every span over the selection that isEffectSpan accepts, whatever class it has.
	 */
	private List<Object> getEffectSpans(Spannable str, Selection selection) {
		List<Object> spans = new ArrayList<>();
		for (Object span : str.getSpans(selection.getStart(), selection.getEnd(), Object.class)) {
			if (isEffectSpan(span)) {
				spans.add(span);
			}
		}
		return spans;
	}

	@Override
	public boolean existsInSelection(RichEditText editor) {
		return !getEffectSpans(editor.getText(), new Selection(editor)).isEmpty();
	}

	@Override
	public Boolean valueInSelection(RichEditText editor) {
		return existsInSelection(editor);
	}

	/**
	 * True puts the effect on the selection, joined with the spans it overlaps; false takes it off
	 * the selection and leaves it on the text before and after. With an empty selection the span
	 * is empty and grows with what is typed there.
	 */
	@Override
	public void applyToSelection(RichEditText editor, Boolean on) {
		Spannable str = editor.getText();
		Selection selection = new Selection(editor);
		int start = selection.getStart();
		int end = selection.getEnd();

		// Each span is removed and made again. Switching on merges it into the new span: span 2..5
		// with selection 4..8 gives one span 2..8.
		for (Object span : getEffectSpans(str, selection)) {
			int spanStart = str.getSpanStart(span);
			int spanEnd = str.getSpanEnd(span);
			str.removeSpan(span);

			if (on) {
				start = Math.min(start, spanStart);
				end = Math.max(end, spanEnd);
			} else {
				// The part before no longer grows, so text typed at the selection stays plain.
				if (spanStart < selection.getStart()) {
					// Switching off keeps the parts outside the selection: span 2..10 with
					// selection 4..8 leaves 2..4 and 8..10.
					str.setSpan(newSpan(), spanStart, selection.getStart(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (spanEnd > selection.getEnd()) {
					// Inclusive at its end, so text typed after the remaining part keeps the
					// effect.
					str.setSpan(newSpan(), selection.getEnd(), spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}

		if (on) {
			// An empty selection needs an inclusive start, or typed text would fall outside the
			// span. Otherwise the start is exclusive, so typing just before the span stays plain.
			str.setSpan(newSpan(), start, end,
					start == end ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
	}
}
