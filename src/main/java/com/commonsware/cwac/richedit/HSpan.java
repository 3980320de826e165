/*
 * A metric-affecting base with no effect, which lets one HSpan.class query find every heading
 * span.
 */
package com.commonsware.cwac.richedit;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class HSpan extends MetricAffectingSpan {


	@Override
	public void updateMeasureState(TextPaint p) {

	}

	@Override
	public void updateDrawState(TextPaint tp) {

	}
}
