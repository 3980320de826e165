package com.eltavo.monospace.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Undo and redo for an editor. Each change to its text is kept as the text replaced and the text
 * put in its place; undo reverts the last change, redo applies it again. Replacing the whole
 * document with setText (loading or decrypting a note) starts a new history.
 */
public class UndoRedoHelper {

    private static class Edit {
        final int start;
        final String before;
        final String after;

        Edit(int start, String before, String after) {
            this.start = start;
            this.before = before;
            this.after = after;
        }
    }

    private final EditText mEditText;
    private final ArrayList<Edit> mHistory = new ArrayList<>();
    // Number of edits applied: mHistory[0, mPosition) can be undone, the rest redone.
    private int mPosition = 0;
    private boolean mIsUndoing = false;

    private CharSequence mTextBefore;
    private String mReplaced;

    public UndoRedoHelper(EditText editText) {
        mEditText = editText;
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mIsUndoing) return;
                mTextBefore = s;
                mReplaced = s.subSequence(start, start + count).toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mIsUndoing) return;
                String inserted = s.subSequence(start, start + count).toString();
                if (s != mTextBefore) {
                    // setText gave the editor a new text object.
                    if (!s.toString().equals(mTextBefore.toString())) {
                        mHistory.clear();
                        mPosition = 0;
                    }
                } else if (!inserted.equals(mReplaced)) {
                    while (mHistory.size() > mPosition) {
                        mHistory.remove(mHistory.size() - 1);
                    }
                    mHistory.add(new Edit(start, mReplaced, inserted));
                    mPosition++;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void undo() {
        if (mPosition == 0) return;
        Edit edit = mHistory.get(--mPosition);
        replace(edit.start, edit.start + edit.after.length(), edit.before);
    }

    public void redo() {
        if (mPosition == mHistory.size()) return;
        Edit edit = mHistory.get(mPosition++);
        replace(edit.start, edit.start + edit.before.length(), edit.after);
    }

    private void replace(int start, int end, String text) {
        mIsUndoing = true;
        mEditText.getText().replace(start, end, text);
        mIsUndoing = false;
        mEditText.setSelection(start + text.length());
    }
}
