/*
 * Stand-in for the markers library's PressureCooker (no registry serves that library): a small
 * working replacement written from this app's callers. It maps a raw touch pressure into 0..1.
 */
package com.google.android.apps.markers;

import android.content.Context;

public class PressureCooker {
    public PressureCooker(Context context) {
    }

    public float getAdjustedPressure(float pressure) {
        return Math.max(0f, Math.min(1f, pressure));
    }
}
