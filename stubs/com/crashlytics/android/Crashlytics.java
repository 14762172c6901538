/*
 * Stand-in for the Crashlytics crash-report SDK (a crash-report service is not rebuilt here): it
 * logs what it is given.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    public static void start(Context context) {
        Log.i("Crashlytics", "start " + context.getPackageName());
    }
}
