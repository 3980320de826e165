/*
 * Converts H3Span headings to and from markup, prefixing the span's text with "### " and adding
 * nothing after it. Each H3Span is built from the size modifier and context reference stored at
 * construction, whatever the tag. For span tags, findContextForTag reads a font-size percentage
 * from the inline style.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.content.Context;

import com.commonsware.cwac.richedit.H3Span;
import com.commonsware.cwac.richtextutils.SpanTagHandler;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class H3SpanTagHandler extends SpanTagHandler<H3Span> {

	private WeakReference<Context> mContext;
	private double mSizeModifier;
	/**
	 * Needs the exact form "font-size:NN%;". Spaces, decimals or a missing semicolon stop it from
	 * matching, so null is returned.
	 */
	static final Pattern RELSIZE_PATTERN = Pattern.compile("font-size:([0-9]+)%;");

	public H3SpanTagHandler(WeakReference<Context> context, double sizeModifier) {
		mContext = context;
		mSizeModifier = sizeModifier;
	}

	@Override
	public Class getSupportedCharacterStyle() {
		return H3Span.class;
	}

	@Override
	public String findContextForTag(String tag, Attributes attributes) {
		// Tags other than "span", and span tags without a style attribute, produce no context.
		if ("span".equals(tag)) {
			String style = attributes.getValue("style");
			if (style != null) {
				Matcher matcher = RELSIZE_PATTERN.matcher(style);
				if (matcher.find()) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}

	@Override
	public H3Span buildSpanForTag(String tag, Attributes attributes, String context) {
		// The tag, attributes and context arguments play no part in the result.
		return new H3Span(mSizeModifier, mContext);
	}

	@Override
	public String getStartTagForSpan(H3Span characterStyle) {
		return "### ";
	}

	@Override
	public String getEndTagForSpan(H3Span characterStyle) {
		return "";
	}
}
