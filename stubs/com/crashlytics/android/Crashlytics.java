// Stand-in for Crashlytics (Fabric crash reporting, com.crashlytics.android), which no registry
// serves. It reports nothing anywhere; a logged exception goes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
