/*
 * Maps QuoteSpan to markup with a leading "> " and no closing text. Any tag builds a QuoteSpan
 * with a fixed black color, taking no context from the tag.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.graphics.Color;

import com.commonsware.cwac.richedit.QuoteSpan;
import com.commonsware.cwac.richtextutils.SpanTagHandler;

import org.xml.sax.Attributes;

public class QuoteSpanTagHandler extends SpanTagHandler<QuoteSpan> {
	
	@Override
	public Class getSupportedCharacterStyle() {
		return QuoteSpan.class;
	}

	@Override
	public String findContextForTag(String tag, Attributes attributes) {
		return null;
	}

	@Override
	public QuoteSpan buildSpanForTag(final String tag, final Attributes attributes, final String context) {
		// Color.parseColor("#000000") yields opaque black, so every quote span gets the same color
		// regardless of attributes.
		return new QuoteSpan(Color.parseColor("#000000"));
	}

	@Override
	public String getStartTagForSpan(QuoteSpan characterStyle) {
		return "> ";
	}

	@Override
	public String getEndTagForSpan(QuoteSpan characterStyle) {
		return "";
	}


}
