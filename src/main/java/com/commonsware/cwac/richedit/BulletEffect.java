package com.commonsware.cwac.richedit;

/**
 * Bulleted lines (Markdown "* "), with the same 16dp gap the Markdown reader gives them.
 */
public class BulletEffect extends LineEffect {

	/**
	 * The class LineEffect looks for when finding and removing bullets.
	 */
	@Override
	Class<?> getSpanClass() {
		return CustomBulletSpan.class;
	}

	@Override
	Object newSpan() {
		// 16dp becomes whole pixels at the system's display density.
		return new CustomBulletSpan(Utils.dpToPx(16));
	}
}
