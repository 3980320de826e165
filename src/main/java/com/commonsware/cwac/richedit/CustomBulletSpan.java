package com.commonsware.cwac.richedit;

import android.text.style.BulletSpan;

/**
 * A bulleted line (Markdown "* "); gap is the space between the bullet and the text, in pixels.
 */
public class CustomBulletSpan extends BulletSpan {

	/**
	 * LineEffect finds bullets by this class, so plain BulletSpans are not treated as bullets.
	 */
	public CustomBulletSpan(int gap) {
		super(gap);
	}
}
