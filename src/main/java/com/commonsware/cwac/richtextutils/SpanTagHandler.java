package com.commonsware.cwac.richtextutils;

import org.xml.sax.Attributes;

/**
 * Turns one kind of span into its tags and back: getStartTagForSpan/getEndTagForSpan write it,
 * findContextForTag/buildSpanForTag make it again when its tag is read.
 *
 * @param <T> the span this handler takes care of
 */
public abstract class SpanTagHandler<T> {

	/** The class of the spans this handler writes. */
	public abstract Class getSupportedCharacterStyle();

	/** What buildSpanForTag needs to know of the tag, or null. */
	public abstract String findContextForTag(String tag, Attributes attributes);

	/**
	 * context is what findContextForTag returned; the Markdown reader passes null for attributes.
	 */
	public abstract T buildSpanForTag(String tag, Attributes attributes, String context);

	/**
	 * Written before the line's text; the end tags of one line are written in reverse order.
	 */
	public abstract String getStartTagForSpan(T span);

	public abstract String getEndTagForSpan(T span);
}
