/*
 * Stand-in for the markers library's TiledBitmapCanvas (no registry serves that library): a small
 * working replacement written from this app's callers. It holds the ink in one bitmap instead of
 * tiles (tileSize is accepted and not used); commit() keeps a snapshot, at most maxVersions of
 * them, and step(-n) goes back n snapshots.
 */
package com.google.android.apps.markers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.LinkedList;

public class TiledBitmapCanvas implements CanvasLite {
    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    private final Bitmap.Config mConfig;
    private final int mMaxVersions;
    private final LinkedList<Bitmap> mVersions = new LinkedList<Bitmap>();

    public TiledBitmapCanvas(int w, int h, Bitmap.Config config, int tileSize, int maxVersions) {
        mConfig = config;
        mMaxVersions = maxVersions;
        mBitmap = Bitmap.createBitmap(w, h, config);
        mCanvas = new Canvas(mBitmap);
    }

    /** Keeps the current ink as the state that step(-1) returns to. */
    public void commit() {
        mVersions.addLast(mBitmap.copy(mConfig, false));
        if (mVersions.size() > mMaxVersions) {
            mVersions.removeFirst().recycle();
        }
    }

    /** Goes back -delta committed states; going forward is not kept. */
    public void step(int delta) {
        Bitmap version = null;
        for (int i = 0; i > delta && !mVersions.isEmpty(); i--) {
            if (version != null) {
                version.recycle();
            }
            version = mVersions.removeLast();
        }
        if (version != null) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mCanvas.drawBitmap(version, 0, 0, null);
            version.recycle();
        }
    }

    @Override
    public void drawRect(float l, float t, float r, float b, Paint paint) {
        mCanvas.drawRect(l, t, r, b, paint);
    }

    @Override
    public void drawCircle(float x, float y, float r, Paint paint) {
        mCanvas.drawCircle(x, y, r, paint);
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

    @Override
    public void drawTo(Canvas drawCanvas, float left, float top, Paint paint, boolean clear) {
        drawCanvas.drawBitmap(mBitmap, left, top, paint);
    }

    @Override
    public Bitmap toBitmap() {
        return mBitmap;
    }

    @Override
    public void recycleBitmaps() {
        for (Bitmap version : mVersions) {
            version.recycle();
        }
        mVersions.clear();
        mBitmap.recycle();
    }

    @Override
    public int getWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight();
    }
}
