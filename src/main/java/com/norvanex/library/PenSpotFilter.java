/*
 * Specializes the smoothing filter with fixed default window and decay values, a PenSpot as
 * scratch storage, and a reset between strokes.
 */
package com.norvanex.library;

import com.google.android.apps.markers.SpotFilter;

/**
 * Smoothing filter for font matching
 */
public class PenSpotFilter extends SpotFilter {
    private static final int SMOOTHING_FILTER_WLEN = 6;  // window size for smoothing filter

    /**
     * Smoothing factors for position and pressure.
     */
    private static final float SMOOTHING_FILTER_POS_DECAY = 0.65f;
    private static final float SMOOTHING_FILTER_PRESSURE_DECAY = 0.9f;

    public PenSpotFilter(Plotter plotter) {
        super(SMOOTHING_FILTER_WLEN,
                SMOOTHING_FILTER_POS_DECAY, SMOOTHING_FILTER_PRESSURE_DECAY,
                plotter);
    }

    public PenSpotFilter(int wlen,
                    final float posDecay,
                    final float pressureDecay,
                    Plotter plotter) {
        super(wlen, posDecay, pressureDecay, plotter);
    }

    @Override
    protected void init() {
        // Makes the filter's scratch spot a PenSpot rather than a plain Spot.
        this.tmpSpot = new PenSpot();
    }

    public void addPenSpot(PenSpot spot) {
        this.addNoCopy(new PenSpot(spot));
    }

    public void clear() {
        // Empties the smoothing window. DrawUtil.paintPenStrokes calls this after each stroke so
        // that one stroke's points do not smooth into the next.
        mSpots.clear();
    }
}
