package com.commonsware.cwac.richedit;

import android.graphics.Color;

/**
 * Quoted lines (Markdown "> "), in the colour the Markdown reader gives them.
 */
public class QuoteEffect extends LineEffect {

	@Override
	Class<?> getSpanClass() {
		return QuoteSpan.class;
	}

	@Override
	Object newSpan() {
		// Every quote gets this one stripe colour.
		return new QuoteSpan(Color.parseColor("#000000"));
	}
}
