package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.Spanned;

import com.commonsware.cwac.richtextutils.Selection;

/**
 * An on/off effect on whole lines (bullets, quotes): each line of text gets its own span, so a
 * line can be taken off a list without its neighbours.
 */
public abstract class LineEffect extends Effect<Boolean> {

	abstract Class<?> getSpanClass();

	abstract Object newSpan();

	/**
	 * Whether one of this effect's spans lies in the selection given.
	 */
	public boolean existsInCustomSelection(RichEditText editor, Selection selection) {
		return editor.getText().getSpans(selection.getStart(), selection.getEnd(), getSpanClass()).length > 0;
	}

	/**
	 * Takes the effect off the lines of the selection, then puts it on each of them that holds
	 * text when add is true.
	 */
	public void apply(RichEditText editor, Selection selection, boolean add) {
		Spannable str = editor.getText();
		// Widened to whole lines, so a cursor alone still acts on its whole line.
		Selection lines = selection.extendToFullLine(str, 0);

		// All of this effect's spans on those lines go first, so applying twice never stacks
		// spans.
		for (Object span : str.getSpans(lines.getStart(), lines.getEnd(), getSpanClass())) {
			str.removeSpan(span);
		}

		if (add) {
			int start = lines.getStart();
			// <= so the last line, which ends at lines.getEnd(), is also visited.
			while (start <= lines.getEnd()) {
				int end = start;
				while (end < lines.getEnd() && str.charAt(end) != '\n') {
					end++;
				}
				// An empty line gets no span.
				if (end > start) {
					// Inclusive, so text typed at the line's ends, or into it once emptied, keeps the effect
					str.setSpan(newSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				// +1 steps over the line break; once past lines.getEnd() the loop ends.
				start = end + 1;
			}
		}
	}

	@Override
	public boolean existsInSelection(RichEditText editor) {
		// The cursor anywhere on a line counts as being on it.
		return existsInCustomSelection(editor, new Selection(editor).extendToFullLine(editor.getText(), 0));
	}

	@Override
	public Boolean valueInSelection(RichEditText editor) {
		return existsInSelection(editor);
	}

	@Override
	public void applyToSelection(RichEditText editor, Boolean add) {
		apply(editor, new Selection(editor), add);
	}
}
