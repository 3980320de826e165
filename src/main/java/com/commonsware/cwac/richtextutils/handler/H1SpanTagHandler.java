package com.commonsware.cwac.richtextutils.handler;

import android.content.Context;

import com.commonsware.cwac.richedit.H1Span;
import com.commonsware.cwac.richtextutils.SpanTagHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/** The title line, "# ". */
public class H1SpanTagHandler extends SpanTagHandler<H1Span> {

	private final WeakReference<Context> mContext;
	private final double mSizeModifier;

	public H1SpanTagHandler(WeakReference<Context> context, double sizeModifier) {
		mContext = context;
		mSizeModifier = sizeModifier;
	}

	@Override
	public Class getSupportedCharacterStyle() {
		return H1Span.class;
	}

	@Override
	public String findContextForTag(String tag, Attributes attributes) {
		return null;
	}

	@Override
	public H1Span buildSpanForTag(String tag, Attributes attributes, String context) {
		return new H1Span(mSizeModifier, mContext);
	}

	@Override
	public String getStartTagForSpan(H1Span span) {
		return "# ";
	}

	@Override
	public String getEndTagForSpan(H1Span span) {
		return "";
	}
}
