/*
 * Second-level heading span that sets text size from 20dp times the modifier and a
 * RobotoMono-Medium typeface, on both the draw and the measure paint.
 */
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.eltavo.monospace.TypeFaceProvider;

import java.lang.ref.WeakReference;

public class H2Span extends HSpan {

	private double mSizeModifier = 1;
	private int FOUR_DIP = Utils.dpToPx(4);
	/**
	 * Held weakly; once it is cleared, both update methods leave the paint untouched, so the text
	 * keeps its surrounding style.
	 */
	private WeakReference<Context> mContext;

	public H2Span(double sizeModifier, WeakReference<Context> ctx) {
		mContext = ctx;
		mSizeModifier = sizeModifier;
	}

	public int getSpanTypeId() {
		return 100125;
	}

	public double getSizeChange() {
		return mSizeModifier;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		if (mContext.get() != null) {
			// The dp value is truncated and the pixel size snapped down, as in H1Span: modifier
			// 1.0 gives 20dp.
			ds.setTextSize(Math.round(Utils.dpToPx(
					(int) (20 * mSizeModifier)) / FOUR_DIP) * FOUR_DIP);

			Typeface typeface = TypeFaceProvider.getTypeFace(mContext.get(), "RobotoMono-Medium");
			ds.setTypeface(typeface);
		}
	}

	@Override
	public void updateMeasureState(TextPaint ds) {
		if (mContext.get() != null) {
			ds.setTextSize(Math.round(Utils.dpToPx(
					(int) (20 * mSizeModifier)) / FOUR_DIP) * FOUR_DIP);
			Typeface typeface = TypeFaceProvider.getTypeFace(mContext.get(), "RobotoMono-Medium");
			ds.setTypeface(typeface);

		}
	}
}
