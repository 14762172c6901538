package com.norvanex.write;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvanex.library.PenStrokePainter;

/**
 * ImageView showing the pen preview, drawn into its own view-sized bitmap.
 */
public class PenPreview extends ImageView {
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private PenStrokePainter mPenStrokePainter = null;

    public PenPreview(Context context) {
        super(context);
    }

    public PenPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PenPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPenStrokePainter(PenStrokePainter penStrokePainter) {
        mPenStrokePainter = penStrokePainter;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recreated on every size change so the preview bitmap always matches the view. A view
        // with no area has no bitmap, so the last one is kept until it has one again.
        if (w == 0 || h == 0) {
            return;
        }
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        refresh();
    }

    public void refresh() {
        // Nothing to draw before the first layout; onSizeChanged calls this once the bitmap
        // exists.
        if (mBitmap == null || mCanvas == null) {
            return;
        }
        // SRC replaces every pixel with transparent instead of blending, clearing the previous
        // preview.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        if (mPenStrokePainter != null) {
            mPenStrokePainter.drawPreview(mCanvas);
        }

        setImageBitmap(mBitmap);
    }
}
