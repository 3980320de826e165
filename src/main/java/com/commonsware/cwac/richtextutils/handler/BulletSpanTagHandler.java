/*
 * Converts bullet spans to and from text markup. A bullet is written as a leading "* " with
 * nothing after it, and building a bullet from a tag creates a CustomBulletSpan sized 16 dp
 * converted to pixels.
 */
package com.commonsware.cwac.richtextutils.handler;

import com.commonsware.cwac.richedit.CustomBulletSpan;
import com.commonsware.cwac.richedit.Utils;
import com.commonsware.cwac.richtextutils.SpanTagHandler;

import org.xml.sax.Attributes;

public class BulletSpanTagHandler extends SpanTagHandler<CustomBulletSpan> {
	@Override
	public Class getSupportedCharacterStyle() {
		return CustomBulletSpan.class;
	}

	@Override
	public String findContextForTag(String tag, Attributes attributes) {
		// Bullets take no data from the tag or its attributes, so no context is extracted.
		return null;
	}

	@Override
	public CustomBulletSpan buildSpanForTag(String tag, Attributes attributes, String context) {
		return new CustomBulletSpan(Utils.dpToPx(16));
	}

	@Override
	public String getStartTagForSpan(CustomBulletSpan span) {
		return "* ";
	}

	@Override
	public String getEndTagForSpan(CustomBulletSpan span) {
		// Nothing is appended after the bullet's text.
		return "";
	}
}
