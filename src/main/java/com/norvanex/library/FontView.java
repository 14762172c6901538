/*
 * Shows one character as filled black polygons in a square view. loadCharacter decrypts and parses
 * the stroke data through DrawUtil.getJson and FontStroke.fromJSON, then copies the first stroke's
 * scale and offset. onDraw renders all polygons once into a cached bitmap sized to the view. It
 * reuses that bitmap until layout changes or new data is loaded, and draws the overlay color over
 * it on each frame.
 */
package com.norvanex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads font stroke data and draws filled font on canvas.
 */
public class FontView extends View {
    private static final String TAG = "norvanex";

    private static final int FONT_COLOR = Color.BLACK;
    /**
     * Width of the coordinate space the font data was saved in; dividing the view width by it maps
     * font units to pixels.
     */
    private static final float SAVED_FONT_WIDTH = 512.0f;

    private ArrayList<FontStroke> mFontStrokes = null;
    private float mFontScale = 1.0f;
    private Point2D mFontTranslate = new Point2D(0.0f, 0.0f);

    /** Color for translucent cover. */
    private int mOverlayColor = 0x00000000;

    private Paint mFontPaint = null;
    private Path mPath = new Path();

    /** Font bitmap used by onDraw */
    private Bitmap mFontBitmap = null;

    public FontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mFontPaint = new Paint();
        mFontPaint.setStyle(Paint.Style.FILL);
        mFontPaint.setColor(FONT_COLOR);
        mFontPaint.setAntiAlias(true);
    }

    /**
     * Load character from encrypted data
     * @param encrypted secure character data
     */
    public void loadCharacter(byte[] encrypted) {
        // Dropping the cached bitmap first makes the next onDraw repaint even if parsing fails. In
        // that case mFontStrokes keeps the previously loaded strokes, because it is replaced only
        // after every entry has parsed.
        mFontBitmap = null;
        try {
            JSONArray jarrayPolygons = DrawUtil.getJson(encrypted);
            if (jarrayPolygons == null) {
                return;
            }
            int nPolygons = jarrayPolygons.length();
            ArrayList<FontStroke> fontStrokes = new ArrayList<FontStroke>(nPolygons);
            for (int i = 0; i < nPolygons; i++) {
                JSONObject jpoly = jarrayPolygons.getJSONObject(i);
                fontStrokes.add(FontStroke.fromJSON(jpoly));
            }
            mFontStrokes = fontStrokes;
            translateFromFont();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public void setOverlayColor(int color) {
        mOverlayColor = color;
    }

    /**
     * Copy transformation from font stroke
     */
    private void translateFromFont() {
        // All strokes are drawn with one shared transform, taken from the first stroke; a missing
        // or empty list leaves the previous scale and offset in place.
        if (mFontStrokes != null && mFontStrokes.size() != 0) {
            FontStroke fontStroke = mFontStrokes.get(0);
            mFontScale = fontStroke.scale;
            mFontTranslate.x = fontStroke.translateX;
            mFontTranslate.y = fontStroke.translateY;
        }
    }

    public Bitmap createFontBitmap(int w, final int h) {
        // Size bitmap
        mFontBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Paint filled font paths
        Canvas imageCanvas = new Canvas(mFontBitmap);
        imageCanvas.save();
        // Only w feeds the scale, which suits the square size set by onMeasure. The translate is
        // applied after scaling, so it is in font units: with w 256 and font scale 1 the factor is
        // 0.5, and a translate of (10, 20) moves the glyph by (5, 10) pixels.
        imageCanvas.scale(mFontScale * w / SAVED_FONT_WIDTH, mFontScale * w / SAVED_FONT_WIDTH);
        imageCanvas.translate(mFontTranslate.x, mFontTranslate.y);
        paintCharacter(imageCanvas);
        imageCanvas.restore();
        return mFontBitmap;
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Clears the cache so that onDraw rebuilds the bitmap at the new size.
        mFontBitmap = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mFontBitmap == null) {
            createFontBitmap(getWidth(), getHeight());
        }
        canvas.drawBitmap(mFontBitmap, 0.0f, 0.0f, null);
        // Drawn after the glyph so that a translucent color tints it; the default, fully
        // transparent color leaves the glyph unchanged.
        canvas.drawColor(mOverlayColor);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private void paintCharacter(Canvas canvas) {
        if (mFontStrokes != null) {
            for (FontStroke fontStroke : mFontStrokes) {
                for (FontPolygon polygon : fontStroke.polygons) {
                    DrawUtil.drawPolygon(canvas, polygon, mPath, mFontPaint);
                }
            }
        }
    }
}
