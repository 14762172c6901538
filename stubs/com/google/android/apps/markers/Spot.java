/*
 * Stand-in for the markers library's Spot (no registry serves that library): a small working
 * replacement written from this app's callers. One sampled touch point.
 */
package com.google.android.apps.markers;

public class Spot {
    public float x;
    public float y;
    public float size;
    public float pressure;
    public long time;
    /** 1 = finger, 2 = stylus (MotionEvent tool types). */
    public int tool;

    /** Needed by PenSpot's Java serialization: Spot itself is not Serializable. */
    public Spot() {
    }

    public Spot(float x, float y, float size, float pressure, long time, int tool) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.pressure = pressure;
        this.time = time;
        this.tool = tool;
    }

    public Spot(Spot src) {
        this(src.x, src.y, src.size, src.pressure, src.time, src.tool);
    }
}
