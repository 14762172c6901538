package com.norvanex.library;

import java.io.Serializable;

/**
 * A mutable point. Serializable because font polygons keep their label points in saved state.
 */
public class Point2D implements Serializable {
    private static final long serialVersionUID = 1L;

    public float x;
    public float y;

    public Point2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distance(Point2D other) {
        final float dx = other.x - x;
        final float dy = other.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
