package com.eltavo.monospace;

/**
 * The range of text the lexical highlighting last coloured; start is -1 until one is set.
 */
public class HighlightedSelection {

    private int mStart = -1;
    private int mEnd = -1;

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    public int getEnd() {
        return mEnd;
    }

    public void setEnd(int end) {
        mEnd = end;
    }
}
