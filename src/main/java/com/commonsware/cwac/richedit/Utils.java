package com.commonsware.cwac.richedit;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.TypedValue;

/**
 * Small helpers of the rich-text classes.
 */
public class Utils {

	/**
	 * Converts dp to whole pixels with the system's display density (the spans call it without a
	 * Context).
	 */
	public static int dpToPx(int dp) {
		// For example, 16dp at density 2.0 gives 32px; fractions are rounded to the nearest pixel.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				Resources.getSystem().getDisplayMetrics()));
	}

	/**
	 * The "text_size" setting (a factor, default 1.0) that the editor's text is scaled by; the
	 * heading spans are scaled by it too.
	 */
	public static double textSizeModifier(Context context) {
		// The setting is stored as a string; a value that is not a number makes parseDouble throw
		// NumberFormatException.
		return Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("text_size", "1.0"));
	}
}
