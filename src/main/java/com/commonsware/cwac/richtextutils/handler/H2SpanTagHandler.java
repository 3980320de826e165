/*
 * Converts H2Span headings to and from markup. Written output puts "## " before the span's text
 * and nothing after it. Building a span ignores the tag, attributes and context, and creates an
 * H2Span from the size modifier and context reference given to the constructor. findContextForTag
 * separately pulls a relative font-size percentage out of a span tag's inline style.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.content.Context;

import com.commonsware.cwac.richedit.H2Span;
import com.commonsware.cwac.richtextutils.SpanTagHandler;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class H2SpanTagHandler extends SpanTagHandler<H2Span> {

	private WeakReference<Context> mContext;
	private double mSizeModifier;
	/**
	 * Captures the digits of a percentage, so "font-size:150%;" gives "150". The trailing
	 * semicolon is required, so "font-size:150%" does not match.
	 */
	static final Pattern RELSIZE_PATTERN = Pattern.compile("font-size:([0-9]+)%;");

	public H2SpanTagHandler(WeakReference<Context> context, double sizeModifier) {
		mContext = context;
		mSizeModifier = sizeModifier;
	}

	@Override
	public Class getSupportedCharacterStyle() {
		return H2Span.class;
	}

	@Override
	public String findContextForTag(String tag, Attributes attributes) {
		if ("span".equals(tag)) {
			String style = attributes.getValue("style");
			if (style != null) {
				Matcher matcher = RELSIZE_PATTERN.matcher(style);
				// find() searches anywhere in the style, so "color:red;font-size:120%;" still
				// yields "120". Only the first match is returned.
				if (matcher.find()) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}

	@Override
	public H2Span buildSpanForTag(String tag, Attributes attributes, String context) {
		// The extracted percentage is not consulted here, so every heading gets the same modifier.
		return new H2Span(mSizeModifier, mContext);
	}

	@Override
	public String getStartTagForSpan(H2Span span) {
		return "## ";
	}

	@Override
	public String getEndTagForSpan(H2Span span) {
		return "";
	}
}
