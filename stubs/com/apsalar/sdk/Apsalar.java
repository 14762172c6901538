/*
 * Stand-in for the Apsalar analytics SDK (an analytics service is not rebuilt here): it logs what
 * it is given.
 */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Apsalar {
    private static final String TAG = "Apsalar";

    public static void startSession(Context context, String apiKey, String secret) {
        Log.i(TAG, "startSession " + apiKey);
    }

    public static void event(String name, Object... args) {
        Log.i(TAG, "event " + name + " " + Arrays.toString(args));
    }
}
