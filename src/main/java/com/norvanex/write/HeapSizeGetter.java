/*
 * Reads the device's per-application memory class from the ActivityManager system service through
 * a static call that needs only a Context.
 */
package com.norvanex.write;

import android.app.ActivityManager;
import android.content.Context;

public abstract class HeapSizeGetter {
    // Returns the per-application memory class in megabytes.
    public static int getHeapSize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getMemoryClass();
    }
}
