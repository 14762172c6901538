/*
 * Draws a grid of color swatches, 4 columns by 2 rows, into an offscreen bitmap and reports the
 * swatch that is touched. The bitmap is created at each size change and repainted by drawPalette
 * whenever its size or the colors change; onDraw only copies it to the screen. Cells with no color
 * get a gray-and-white checkerboard shader, built once in init from the screen density. A touch
 * down maps its position to a row-major cell index and notifies the listener when that cell's
 * color differs from the current selection.
 */
package com.tordetec.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPalette extends View {
    private int mNumColumns = 4;
    private int mNumRows = 2;
    private Bitmap mPaletteBitmap = null;
    private int mSelectedColor = Color.TRANSPARENT;
    private int[] mColors = {
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.BLACK,
            Color.WHITE,
    };
    private Shader mCheckerboardShader;
    private float mDensity;
    private OnColorChangedListener mOnColorChangedListener = null;

    public ColorPalette(Context context) {
        super(context);
        init();
    }

    public ColorPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPalette(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Before the first layout the bitmap is null, so drawPalette draws nothing here and
     * onSizeChanged paints the new colors later.
     */
    public void setColors(int[] colors) {
        mColors = colors;
        drawPalette();
        invalidate();
    }

    /**
     * Only records the color used to suppress repeat notifications; nothing is redrawn.
     */
    public void selectColor(int color) {
        mSelectedColor = color;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mPaletteBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawPalette();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaletteBitmap != null) {
            canvas.drawBitmap(mPaletteBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int cellWidth = getWidth() / mNumColumns;
                int cellHeight = getHeight() / mNumRows;
                // Division truncates, so a width of 103 gives 25-pixel cells, and a touch at x 101
                // gives c 4, one past the last column.
                int c = (int) (event.getX() / cellWidth);
                int r = (int) (event.getY() / cellHeight);
                // Row-major index. With 4 columns, a touch in row 1, column 2 gives index 6. The
                // default 5 colors cover indices 0 to 4, so the selection stays as it was, as it
                // does past the last column.
                int index = mNumColumns * r + c;
                int color = mSelectedColor;
                if (c < mNumColumns && index < mColors.length) {
                    color = mColors[index];
                }
                // The selection changes only when a listener is set, and touching the color that
                // is already selected sends nothing.
                if (color != mSelectedColor) {
                    if (mOnColorChangedListener != null) {
                        mSelectedColor = color;
                        mOnColorChangedListener.onColorChanged(color);
                    }
                }
                break;
        }

        // Returning false from ACTION_DOWN means this view receives no further events for that
        // gesture.
        return false;
    }

    private void init() {
        mDensity =
                getContext().getResources().getDisplayMetrics().density;
        // A non-positive density falls back to 1, so the tile is at least 8 pixels.
        if (mDensity <= 0) {
            mDensity = 1;
        }
        // With density 2 the tile is 16 pixels: the first 8 rows are white then gray across, the
        // last 8 gray then white, giving four 8-pixel squares that REPEAT tiles into a
        // checkerboard.
        int size = (int) (8 * mDensity);
        int[] checkerboard = new int[size * size];
        for (int i = 0; i < checkerboard.length; i++) {
            int c = i % size;
            if (i < checkerboard.length / 2) {
                checkerboard[i] = (c < size / 2) ? Color.WHITE : Color.GRAY;
            } else {
                checkerboard[i] = (c < size / 2) ? Color.GRAY : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(checkerboard,
                size, size, Bitmap.Config.ARGB_8888);
        mCheckerboardShader = new BitmapShader(bitmap,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    private void drawPalette() {
        if (mPaletteBitmap != null) {
            Canvas canvas = new Canvas(mPaletteBitmap);
            // SRC mode clears every pixel to transparent, so nothing from an earlier palette shows
            // through the new cells.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            // Integer division can leave a few pixels at the right and bottom edges unpainted, and
            // those stay transparent.
            int cellWidth = mPaletteBitmap.getWidth() / mNumColumns;
            int cellHeight = mPaletteBitmap.getHeight() / mNumRows;
            for (int r = 0; r < mNumRows; r++) {
                for (int c = 0; c < mNumColumns; c++) {
                    int index = mNumColumns * r + c;
                    if (index < mColors.length) {
                        paint.setColor(mColors[index]);
                        paint.setShader(null);
                    } else {
                        // With a shader set, its pixels replace the cyan color. With the default 5
                        // colors, cells 5 to 7 show the checkerboard.
                        paint.setColor(Color.CYAN);
                        paint.setShader(mCheckerboardShader);
                    }
                    int xStart = c * cellWidth;
                    int yStart = r * cellHeight;
                    canvas.drawRect(
                            xStart, yStart, xStart + cellWidth, yStart + cellHeight, paint);
                }
            }
        }
    }

    public interface OnColorChangedListener {
        public void onColorChanged(int color);
    }
}
