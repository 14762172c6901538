package com.norvanex.library;

import java.io.Serializable;

/**
 * Point used for grading font stroke direction.
 */
public class FontGradeLine implements Serializable {
    private static final long serialVersionUID = 2783392246318351080L;

    /**
     * Same running average and cumulative distance as FontGradePoint, but with a point index
     * instead of per-point angle, distance and coverage.
     */
    public float x = 0;
    public float y = 0;
    /** running average of angles */
    public double averageAngle = 0;
    /** cumulative distance */
    public double cumulativeDistance = 0;
    public int pointIndex = 0;
}
