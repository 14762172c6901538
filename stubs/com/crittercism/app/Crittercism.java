/*
 * Stand-in for the Crittercism crash-report SDK (a crash-report service is not rebuilt here): it
 * logs what it is given.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
    private static final String TAG = "Crittercism";

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "initialize " + appId);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i(TAG, "breadcrumb " + breadcrumb);
    }
}
