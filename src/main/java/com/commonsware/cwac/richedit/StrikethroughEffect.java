/*
 * Strike-through as a CharacterEffect, which finds, splits and adds StrikethroughSpans through
 * these two methods.
 */
package com.commonsware.cwac.richedit;

import android.text.style.StrikethroughSpan;

/**
 * Strike-through, as a StrikethroughSpan.
 */
public class StrikethroughEffect extends CharacterEffect {

	@Override
	boolean isEffectSpan(Object span) {
		return span instanceof StrikethroughSpan;
	}

	@Override
	Object newSpan() {
		return new StrikethroughSpan();
	}
}
