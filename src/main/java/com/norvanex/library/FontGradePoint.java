package com.norvanex.library;

import java.io.Serializable;

/**
 * Point used for grading font stroke direction.
 */
public class FontGradePoint implements Serializable {
    private static final long serialVersionUID = -3954748617184725453L;

    public float x = 0;
    public float y = 0;
    /** angle to next point */
    public double angle = 0;
    /** distance to next point */
    public double distance = 0;
    /** This point is covered by a pen stroke */
    public boolean covered = false;
    /** running average of angles */
    public double averageAngle = 0;
    /** cumulative distance */
    public double cumulativeDistance = 0;
    /** mark the font grade line this corresponds to */
    public int group = -1;

    /**
     * Returns the squared distance and skips the square root, so compare it against squared
     * thresholds.
     */
    public float distanceSquared(float cx, float cy) {
        return (cx - x) * (cx - x) + (cy - y) * (cy - y);
    }

    /**
     * Distance between two points.
     * @param rhs FontGradePoint used to test distance.
     * @return Euclidean distance as double
     */
    public double distance(FontGradePoint rhs) {
        // Values are widened to double before multiplying, so the sum keeps double precision.
        return Math.sqrt((double)(y - rhs.y) * (double)(y - rhs.y) + (double)(x - rhs.x) * (double)(x - rhs.x));
    }
}
