/*
 * An on/off CharacterEffect for the single typeface style it is built with, used to match spans
 * and to make new ones.
 */
package com.commonsware.cwac.richedit;

import android.text.style.StyleSpan;

/**
 * Bold or italics (Typeface.BOLD or Typeface.ITALIC), as a CustomStyleSpan.
 */
public class StyleEffect extends CharacterEffect {

	private final int mStyle;

	public StyleEffect(int style) {
		mStyle = style;
	}

	@Override
	boolean isEffectSpan(Object span) {
		// Any StyleSpan of the same style matches, so spans the Markdown reader built count too;
		// BOLD_ITALIC matches neither effect.
		return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == mStyle;
	}

	@Override
	Object newSpan() {
		return new CustomStyleSpan(mStyle);
	}
}
