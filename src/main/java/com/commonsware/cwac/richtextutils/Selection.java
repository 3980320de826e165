package com.commonsware.cwac.richtextutils;

import android.widget.EditText;

/**
 * A range of an editor's text, start never after end.
 */
public class Selection {

	private final int mStart;
	private final int mEnd;

	public Selection(int start, int end) {
		// A backwards selection, with end before start, is put in order.
		mStart = Math.min(start, end);
		mEnd = Math.max(start, end);
	}

	/**
	 * The editor's current selection.
	 */
	public Selection(EditText editor) {
		this(editor.getSelectionStart(), editor.getSelectionEnd());
	}

	public int getStart() {
		return mStart;
	}

	public int getEnd() {
		return mEnd;
	}

	/**
	 * This selection moved by offset and widened to the whole lines it touches, line breaks left
	 * out; positions outside the text are taken to its ends. A selection that ends just after a
	 * line break does not take in the next line.
	 */
	public Selection extendToFullLine(CharSequence text, int offset) {
		int length = text.length();
		// Positions outside the text are clamped to 0..length after the offset is added.
		int start = Math.max(0, Math.min(length, mStart + offset));
		int end = Math.max(0, Math.min(length, mEnd + offset));

		// For "ab\ncd" and 0..3, the end steps back over the break to 2, so the result is 0..2
		// rather than the whole text.
		if (end > start && text.charAt(end - 1) == '\n') {
			end--;
		}
		// Back to just after the previous line break, or to 0.
		while (start > 0 && text.charAt(start - 1) != '\n') {
			start--;
		}
		// On to the next line break, which is left out, or to the end. In "ab\ncd" a cursor at 4
		// gives 3..5.
		while (end < length && text.charAt(end) != '\n') {
			end++;
		}
		return new Selection(start, end);
	}
}
