/*
 * Turns touch spots into strokes by stamping filled circles on a CanvasLite, with each radius set
 * between a minimum and a maximum by pressure raised to an exponent. Each strokeTo call fills the
 * gap from the previous point to the new one with circles, so reset must be called between strokes
 * to keep separate strokes apart. The pen type picks the shader (a radial gradient for brush, a
 * random-dot tile for pencil), a fixed pressure for marker, and a weaker alpha for marker stamps.
 * Changing colour, alpha, width or type rebuilds the shader, because the shader depends on all of
 * them.
 */
package com.norvanex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.google.android.apps.markers.CanvasLite;
import com.google.android.apps.markers.PressureCooker;
import com.google.android.apps.markers.Spot;

/**
 * Draws pen strokes.
 */
public class PenStrokePainter {
    /**
     * The marker ignores device pressure; with the default exponent of 2, 0.75 gives a factor of
     * 0.5625, so the radius sits just past the midpoint between minimum and maximum.
     */
    private static final float MARKER_PRESSURE = 0.75f;

    public static final int PEN_TYPE_SOLID = 0;
    public static final int PEN_TYPE_BRUSH = 1;
    public static final int PEN_TYPE_PENCIL = 2;
    public static final int PEN_TYPE_MARKER = 3;
    public static final int PEN_TYPE_TOTAL = 4; // total number of different pen types

    /**
     * The alpha byte here is zero, but the constructor then applies DEFAULT_ALPHA, so the paint
     * starts at about half opacity.
     */
    public static final int DEFAULT_COLOR = 0x00131313;
    public static final int DEFAULT_WIDTH = 25;
    public static final int DEFAULT_TYPE = PEN_TYPE_SOLID;
    public static final int DEFAULT_ALPHA = 0x80;
    public static final int MIN_WIDTH = 4;
    public static final int MIN_ALPHA = 0x20;

    private static final boolean ASSUME_STYLUS_CALIBRATED = true;

    private final PressureCooker mPressureCooker;
    private Paint mPaint;
    private final float mDensity;
    private float mRadiusMin = 1f;
    private float mRadiusMax = 2f;
    private float mPressureExponent = 2f;

    private float mLastX = 0f;
    private float mLastY = 0f;
    private float mLastLen = 0f;
    /**
     * A negative radius means there is no previous point, so the next strokeTo draws a single dot
     * instead of filling a gap.
     */
    private float mLastR = -1f;

    private float mWidth = DEFAULT_WIDTH;
    private int mPenType = DEFAULT_TYPE;

    public PenStrokePainter(Context context) {
        mPressureCooker = new PressureCooker(context);
        float density = context.getResources().getDisplayMetrics().density;
        // A density of zero or less would make every radius zero or negative, so it falls back to
        // 1.
        if (density <= 0f) {
            density = 1f;
        }
        mDensity = density;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setAlpha(DEFAULT_ALPHA);

        // Ensure valid default values:
        setWidth(mWidth);
    }

    private Shader createBrushShader() {
        // RadialGradient needs a positive radius, hence the floor of 1; no local matrix is set, so
        // the gradient stays fixed at this canvas position instead of following each stamp.
        final float cx = mWidth / 2, cy = mWidth / 2, r = Math.max(1f, mWidth / 2);
        final int c = mPaint.getColor();
        final int red = Color.red(c), green = Color.green(c), blue = Color.blue(c), alpha = Color.alpha(c);
        return new RadialGradient(cx, cy, r,
                Color.argb(alpha, red, green, blue),
                Color.argb(MIN_ALPHA, red, green, blue),
                Shader.TileMode.CLAMP);
    }

    private Shader createPencilShader() {
        final int c = Color.rgb(Color.red(mPaint.getColor()), Color.green(mPaint.getColor()),
                Color.blue(mPaint.getColor()));
        // Each pixel of the 32x32 repeating tile is coloured with probability alpha/255, so alpha
        // sets the dot density; for example, alpha 128 fills about half the pixels.
        final float cutoff = Color.alpha(mPaint.getColor()) / 255.0f;
        final int[] pixels = new int[32 * 32];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Math.random() < cutoff ? c : 0x00000000;
        }

        final Bitmap bitmap = Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888);
        return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public void setColor(int color) {
        // Only red, green and blue come from the argument, and the current alpha is kept.
        mPaint.setColor(Color.argb(mPaint.getAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
        updateShader();
    }

    public int getAlpha() {
        return Color.alpha(mPaint.getColor());
    }

    public void setAlpha(int alpha) {
        // Values outside MIN_ALPHA..255 are ignored without any change.
        if (alpha >= MIN_ALPHA && alpha <= 255) {
            mPaint.setAlpha(alpha);
            updateShader();
        }
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
        // The minimum is always MIN_WIDTH; for example, width 25 at density 2 gives radii of 4 and
        // 25 pixels.
        setWidths(MIN_WIDTH, width);
    }

    private void setWidths(float min, float max) {
        mRadiusMin = min * 0.5f * mDensity;
        mRadiusMax = max * 0.5f * mDensity;
        updateShader();
    }

    public int getType() {
        return mPenType;
    }

    public void setType(int type) {
        if (type >= 0 && type < PEN_TYPE_TOTAL) {
            mPenType = type;
            // Reapplying the width rebuilds the shader for the new type.
            setWidth(mWidth);
        }
    }

    private void updateShader() {
        // Solid and marker types end up with no shader.
        mPaint.setShader(null);
        switch (mPenType) {
            case PEN_TYPE_BRUSH:
                mPaint.setShader(createBrushShader());
                break;

            case PEN_TYPE_PENCIL:
                mPaint.setShader(createPencilShader());
                break;
        }
    }

    private float getRadius(Spot s) {
        if (mPenType == PEN_TYPE_MARKER) {
            return getRadius(MARKER_PRESSURE);
        } else {
            // Stylus pressure is used as reported, and other tools go through the PressureCooker
            // adjustment.
            return getRadius(s.tool == MotionEvent.TOOL_TYPE_STYLUS && ASSUME_STYLUS_CALIBRATED
                    ? s.pressure : mPressureCooker.getAdjustedPressure(s.pressure));
        }
    }

    private float getRadius(float pressure) {
        // Example: min 2, max 12.5, pressure 0.5 gives 0.25, and 2 + 10.5 * 0.25 = 4.625.
        return lerp(mRadiusMin, mRadiusMax, (float) Math.pow(pressure, mPressureExponent));
    }

    public void strokeTo(CanvasLite c, Spot spot) {
        strokeTo(c, spot.x, spot.y, getRadius(spot));
    }

    private void strokeTo(CanvasLite c, float x, float y, float r) {
        if (mLastR < 0) {
            drawStrokePoint(c, x, y, r);
        } else {
            mLastLen = dist(mLastX, mLastY, x, y);
            float i = 0.0f;
            // The circle at the endpoint is drawn when i lands exactly on the length; points at
            // distance zero still get one circle.
            while (!(i > mLastLen)) {
                // Forcing f to 0 on the first step avoids 0/0 when both points are the same.
                final float f = (i == 0) ? 0 : (i / mLastLen);
                final float rn = lerp(mLastR, r, f);
                final float xn = lerp(mLastX, x, f);
                final float yn = lerp(mLastY, y, f);
                drawStrokePoint(c, xn, yn, rn);

                if (rn <= 16f) {
                    i += 1.0f;
                } else {
                    // Large circles use longer steps; for example, radius 26 steps sqrt(1 + 0.1 *
                    // 100) ≈ 3.32 pixels.
                    i += Math.sqrt(1.0f + 0.1f * Math.pow((rn - 16f), 2.0f));
                }
            }
        }

        // These values let the next call continue from this point.
        mLastX = x;
        mLastY = y;
        mLastR = r;
    }

    public void reset() {
        // Only mLastR being negative matters; the next strokeTo then starts a new stroke.
        mLastX = 0;
        mLastY = 0;
        mLastR = -1.0f;
    }

    private void drawStrokePoint(CanvasLite c, float x, float y, float r) {
        // Marker circles are drawn at one fifth of the alpha, for example 128 becomes 25, so
        // overlapping stamps build up; the alpha is then restored.
        final int alpha = mPaint.getAlpha();

        switch (mPenType) {
            case PEN_TYPE_MARKER:
                mPaint.setAlpha(alpha / 5);
                break;
        }

        c.drawCircle(x, y, r, mPaint);
        mPaint.setAlpha(alpha);
    }

    public Bitmap createSample(int size) {
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final CanvasLite c = new CanvasWrapper(new Canvas(bitmap));

        // For example, size 100 gives r = 50 - 20 = 30.
        final int cx = size / 2, cy = size / 2, r = (size / 2 - size / 5);
        switch (mPenType) {
            case PEN_TYPE_MARKER:
                // The marker sample is a square of side 2r rather than a circle.
                c.drawRect(cx - r, cy - r, cx + r, cy + r, mPaint);
                break;

            case PEN_TYPE_SOLID:
            case PEN_TYPE_PENCIL:
            case PEN_TYPE_BRUSH:
            default:
                drawStrokePoint(c, cx, cy, r);
                break;
        }

        return bitmap;
    }

    public void drawPreview(Canvas canvas) {
        final CanvasLite c = new CanvasWrapper(canvas);
        final int w = canvas.getWidth(), h = canvas.getHeight();
        final float p0, p1;
        if (mPenType == PEN_TYPE_MARKER) {
            p0 = MARKER_PRESSURE;
            p1 = MARKER_PRESSURE;
        } else {
            p0 = 0.1f;
            p1 = 1.0f;
        }

        // The pad and end radii keep the circles inside the canvas; if x1 is not past x0, nothing
        // is drawn.
        final int pad = Math.min(w, h) / 8;
        final int x0 = (int) getRadius(p0) + pad, x1 = w - (int) getRadius(p1) - pad;
        for (int x = x0; x < x1; x++) {
            final float f = (x - x0) * 1f / (x1 - x0);
            // Pressure rises linearly from p0 to p1 along x, so the preview shows how width grows
            // with pressure.
            final float p = p0 + (p1 - p0) * f;
            final float r = getRadius(p);
            drawStrokePoint(c, x, h / 2, r);
        }
    }

    static private float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /** The distance between (x0,y0) and (x1,y1) */
    final float dist(float x0, float y0, float x1, float y1) {
        // This is the Euclidean distance, used as the length of the gap that strokeTo fills.
        final float dx = x1 - x0, dy = y1 - y0;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
