package com.google.android.apps.markers;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
* Exposes a MotionEvent getToolType() API in a backwards compatible manner.
*/
public class ToolTypeUtil {

    /**
     * ICE_CREAM_SANDWICH is API 14, the first level where MotionEvent.getToolType exists.
     */
    private static final boolean hasToolType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns the tool type of the given pointer; before ICS this is stylus for HTC pen events, finger otherwise.
     */
    @SuppressLint("NewApi")
    public static final int getToolTypeCompat(MotionEvent me, int index) {
        if (hasToolType()) {
            return me.getToolType(index);
        } else {
            return isHTCPenEvent(me) ? MotionEvent.TOOL_TYPE_STYLUS : MotionEvent.TOOL_TYPE_FINGER;
        }
    }

    private static boolean isHTCPenEvent(MotionEvent me) {
        boolean isPenEvent = false;
        if ("HTC".equalsIgnoreCase(Build.MANUFACTURER)) {
            // Only HTC devices on API 12 or later are probed. Every other pre-14 device reports a
            // finger.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                try {
                    Class<?> penEventClass = Class.forName("com.htc.pen.PenEvent");
                    Method isPenEventMethod = penEventClass.getDeclaredMethod("isPenEvent", MotionEvent.class);
                    // Any failure is caught and leaves the event a finger. This includes a missing
                    // class or method, or a null result that cannot unbox.
                    isPenEvent = (Boolean) isPenEventMethod.invoke(penEventClass, me);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return isPenEvent;
    }
}
