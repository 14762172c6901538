package com.norvanex.library;

/**
 * A vector between two points.
 */
public class Vector2D {
    public final float x;
    public final float y;

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The vector from one point to the other. */
    public Vector2D(Point2D from, Point2D to) {
        this(to.x - from.x, to.y - from.y);
    }

    /** The unit vector of the same direction; a zero vector stays zero. */
    public Vector2D normalize() {
        final float length = (float) Math.sqrt(x * x + y * y);
        return length == 0 ? this : new Vector2D(x / length, y / length);
    }

    /** The vector turned a quarter turn. */
    public Vector2D ortho() {
        return new Vector2D(-y, x);
    }

    public float dotProd(Vector2D other) {
        return x * other.x + y * other.y;
    }
}
