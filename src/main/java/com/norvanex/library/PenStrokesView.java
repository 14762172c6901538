package com.norvanex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.apps.markers.CanvasLite;
import com.google.android.apps.markers.Spot;
import com.google.android.apps.markers.SpotFilter;

import java.util.List;

/**
 * View used to draw the strokes on the writing view and on the result view.
 */
public class PenStrokesView extends View implements SpotFilter.Plotter {

    private PenStrokePainter mPenStrokePainter;
    private PenSpotFilter mSpotFilter;

    private List<PenStroke> mPenStrokes = null;
    private Bitmap mBitmap = null;
    /**
     * This stays null until the first onSizeChanged, so plot must not run before layout.
     */
    private CanvasLite mCanvas;
    private int mOldWidth = -1;

    private void init(Context context) {
        mPenStrokePainter = new PenStrokePainter(context);
        mSpotFilter = new PenSpotFilter(this);
    }

    public PenStrokesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PenStrokesView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Set the pen strokes list.
     */
    public void setPenStrokes(List<PenStroke> penStrokes) {
        mPenStrokes = penStrokes;
    }

    /**
     * Set old width,
     * when a valid one it means the pen strokes will be scaled to the new width.
     */
    public void setOldWidth(int width) {
        // Only values above zero trigger scaling.
        mOldWidth = width;
    }

    /**
     * Callback and implementation of SpotFilter.Plotter.
     */
    public void plot(Spot s) {
        mPenStrokePainter.strokeTo(mCanvas, s);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bitmap is rebuilt on every size change and all strokes are repainted into it.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new CanvasWrapper(new Canvas(mBitmap));
        if (mOldWidth > 0) {
            final float scale = (float) w / mOldWidth;
            StrokeUtil.scalePenStrokes(mPenStrokes, scale);
            // Resetting makes the scaling one-shot, so later resizes do not scale again; e.g. 200
            // to 400 scales once by 2.0.
            mOldWidth = -1;
        }
        DrawUtil.paintPenStrokes(mPenStrokes, mPenStrokePainter, mSpotFilter, this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // Nothing is drawn before the first size is known.
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    // set measured dimension to keep square shape of the view
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int min = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(min, min);
    }
}
