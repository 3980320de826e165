/*
 * Heading span that sets text size from 28dp times the modifier, colors text from the saved
 * "titleColor" preference and centers its paragraph. Draw and measure apply the same size and
 * color, so the layout matches what is drawn.
 */
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;

import java.lang.ref.WeakReference;

public class H1Span extends HSpan implements AlignmentSpan {

	private int FOUR_DIP = Utils.dpToPx(4);

	private double mSizeModifier = 1;

	private int color;

	public H1Span(double sizeModifier, WeakReference<Context> context) {
		// With a cleared context, the modifier stays 1 and the color stays 0.
		if (context.get() != null) {
			mSizeModifier = sizeModifier;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.get());
			color = prefs.getInt("titleColor", Color.parseColor("#009688"));
		}
	}

	public H1Span(Parcel src) {
	}

	public int getSpanTypeId() {
		return 10015;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {

	}

	public double getSizeChange() {
		return mSizeModifier;
	}

	// Text size is snapped down to a multiple of 4dp.
	@Override
	public void updateDrawState(TextPaint ds) {
		// The dp value is truncated first: modifier 1.1 gives 30. If dpToPx(30) is 60 and FOUR_DIP
		// is 8, then 60/8 truncates to 7, giving 56.
		ds.setTextSize(Math.round(Utils.dpToPx(
				(int) (28 * mSizeModifier)) / FOUR_DIP) * FOUR_DIP);
		ds.setColor(color);
	}

	@Override
	public void updateMeasureState(TextPaint ds) {
		ds.setTextSize(Math.round(Utils.dpToPx(
				(int) (28 * mSizeModifier)) / FOUR_DIP) * FOUR_DIP);
		ds.setColor(color);
	}

	@Override
	public Layout.Alignment getAlignment() {
		return Layout.Alignment.ALIGN_CENTER;
	}

}
