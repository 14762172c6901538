/*
 * Adapts a Canvas to the CanvasLite interface so that code written against CanvasLite can draw
 * straight onto an existing canvas. The shape, color and bitmap calls and the size queries pass
 * through unchanged to the wrapped Canvas. The three methods that would need a buffer of their own
 * throw UnsupportedOperationException instead.
 */
package com.norvanex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.apps.markers.CanvasLite;

/**
 * Add-on to CanvasLite that draws to a Canvas object.
 */
public class CanvasWrapper implements CanvasLite {
    /**
     * Held by reference and never replaced; every drawing and size call goes to it, so it must not
     * be null when those methods run.
     */
    private Canvas mCanvas;

    public CanvasWrapper(Canvas canvas) {
        mCanvas = canvas;
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint p) {
        mCanvas.drawRect(left, top, right, bottom, p);
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint p) {
        mCanvas.drawCircle(cx, cy, radius, p);
    }

    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        mCanvas.drawColor(color, mode);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        mCanvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        mCanvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * The wrapper has no backing buffer to copy out, so callers must not use drawTo, toBitmap or
     * recycleBitmaps on a CanvasWrapper.
     */
    @Override
    public void drawTo(Canvas canvas, float dstLeft, float dstTop, Paint paint, boolean clear) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bitmap toBitmap() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void recycleBitmaps() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getWidth() {
        return mCanvas.getWidth();
    }

    @Override
    public int getHeight() {
        return mCanvas.getHeight();
    }
}
