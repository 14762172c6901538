/*
 * Stand-in for the markers library's SpotFilter (no registry serves that library): a small
 * working replacement written from this app's callers. It keeps the last wlen spots and hands the
 * plotter one smoothed spot per spot added: a weighted mean where the weight of the i-th newest
 * spot is posDecay^i for position and size, and pressureDecay^i for pressure.
 */
package com.google.android.apps.markers;

import java.util.LinkedList;

public class SpotFilter {
    public interface Plotter {
        void plot(Spot s);
    }

    /** Buffered spots, newest first. */
    protected final LinkedList<Spot> mSpots = new LinkedList<Spot>();
    /** Scratch spot that receives each smoothed output. */
    protected Spot tmpSpot;

    private final int mWindowLength;
    private final float mPosDecay;
    private final float mPressureDecay;
    private final Plotter mPlotter;

    public SpotFilter(int wlen, float posDecay, float pressureDecay, Plotter plotter) {
        mWindowLength = Math.max(1, wlen);
        mPosDecay = posDecay;
        mPressureDecay = pressureDecay;
        mPlotter = plotter;
        init();
    }

    protected void init() {
        tmpSpot = new Spot();
    }

    /** Buffers the spot itself (no copy) and plots the smoothed result. */
    protected void addNoCopy(Spot spot) {
        mSpots.addFirst(spot);
        if (mSpots.size() > mWindowLength) {
            mSpots.removeLast();
        }
        mPlotter.plot(smooth(tmpSpot));
    }

    private Spot smooth(Spot out) {
        float posWeight = 1f, pressureWeight = 1f;
        float posSum = 0f, pressureSum = 0f;
        float x = 0f, y = 0f, size = 0f, pressure = 0f;
        for (Spot spot : mSpots) {
            x += spot.x * posWeight;
            y += spot.y * posWeight;
            size += spot.size * posWeight;
            pressure += spot.pressure * pressureWeight;
            posSum += posWeight;
            pressureSum += pressureWeight;
            posWeight *= mPosDecay;
            pressureWeight *= mPressureDecay;
        }
        Spot newest = mSpots.getFirst();
        out.x = x / posSum;
        out.y = y / posSum;
        out.size = size / posSum;
        out.pressure = pressure / pressureSum;
        out.time = newest.time;
        out.tool = newest.tool;
        return out;
    }
}
