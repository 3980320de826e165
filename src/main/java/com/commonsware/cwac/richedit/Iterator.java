package com.commonsware.cwac.richedit;

/**
 * Holds a span together with its start and end positions.
 *
 */
public class Iterator {
	
	/**
	 * Public mutable fields with no bounds checking; callers keep start no greater than end.
	 */
	public Object mSpan;
	public int mStart;
	public int mEnd;
	
	public Iterator(Object span, int start, int end) {
		mSpan = span;
		mStart = start;
		mEnd = end;
	}
}
