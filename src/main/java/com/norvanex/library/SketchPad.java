/*
 * A square Android drawing view for practising a character: it shows a background outline, records
 * touch or stylus input as pen strokes, grades each finished pen stroke by its index against the
 * font strokes, and animates font strokes from a timer. A character arrives as JSON bytes through
 * loadCharacter, or as an SVG-like outline whose polygons processStrokes later groups into font
 * strokes by matching them to pen strokes drawn over them. Font polygons, font strokes, pen
 * strokes and the animation counters are shared by the UI thread and the animation Timer thread,
 * and most paths touching them hold mDataLock. Pen ink flows from handleMotion through the spot
 * filter into plot(), which paints on a tiled canvas; onDraw layers guidelines, character,
 * animation, ink and stroke numbers into an offscreen bitmap. Loading needs a non-zero width, so a
 * character given before layout is applied in onSizeChanged.
 */
package com.norvanex.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.apps.markers.Spot;
import com.google.android.apps.markers.SpotFilter;
import com.google.android.apps.markers.TiledBitmapCanvas;
import com.google.android.apps.markers.ToolTypeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View that draws the background character, takes pen input, and animates each stroke
 * and the whole character at an adjustable speed.
 * The class also controls various flags for showing/hiding various elements,
 * modifying the pen type, and so on.
 */
public class SketchPad extends View implements SpotFilter.Plotter {
    /**
     * Log tag used when a character's JSON fails to parse; the SVG loader logs under its own
     * literal tag instead.
     */
    private final static String TAG = "norvanex";

    /**
     * Width of the coordinate space characters and pen strokes are stored in. Loading scales by
     * getWidth() / 512 and saving by 512 / getWidth(); for example, on a 1024-pixel view a stored
     * x of 100 is shown at 200.
     */
    private final static float SAVED_FONT_WIDTH = 512.0f;

    // The period in millisecond between repaints while animating stroke example on the
    // background character.
    private final static int KARAOKE_STROKE_PERIOD = 50;

    // The minimum number of ms that a stroke will appear/be highlighted when animating.
    private final static int KARAOKE_STROKE_FADE_DURATION = 300;

    /**
     * Hold time after the last stroke in whole-character animation, divided by the teacher
     * multiplier: 300 ms normally, 100 ms when the multiplier is 3.
     */
    private final static int KARAOKE_STROKE_HOLD_STROKE_PERIOD = 300;

    // Speed at which animation of strokes is drawn.
    private final static float KARAOKE_STROKE_SPEED = 0.7f;

    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private final static String FIELD_POLYGONS = "field_polygons";
    private final static String FIELD_FONT_STROKES = "field_font_strokes";
    private final static String FIELD_PEN_STROKES = "field_pen_strokes";
    private final static String FIELD_WIDTH = "field_width";
    private final static String FIELD_KARAOKE_STROKE_INDEX = "field_karaoke_stroke_index";
    private final static String FIELD_KARAOKE_STROKE_STATE = "field_karaoke_animation_state";
    private final static String FIELD_KARAOKE_STROKE_TIME = "field_karaoke_stroke_time";
    private final static String FIELD_KARAOKE_STATE_DURATION = "field_karaoke_state_duration";
    private final static String FIELD_IS_KARAOKE_PLAYING = "field_is_karaoke_playing";
    private final static String FIELD_SHOW_BACKGROUND = "field_show_background";
    /**
     * The four pen keys also serve as SharedPreferences keys in savePenSettings and
     * loadPenSettings, so renaming them makes settings already stored under the old names
     * unreachable.
     */
    private final static String FIELD_PEN_TYPE = "pen_type";
    private final static String FIELD_PEN_COLOR = "pen_color";
    private final static String FIELD_PEN_WIDTH = "pen_width";
    private final static String FIELD_PEN_ALPHA = "pen_alpha";

    /**
     * Pen width in the 512-wide space; getRecommendedPenWidth scales it to the view, giving 50 on
     * a 1024-pixel view.
     */
    private final static int DEFAULT_PEN_WIDTH = 25;

    // Color of the stroke in the background character.
    private final static int FONT_COLOR = Color.parseColor("#c6b192");

    // Color when drawing animated strokes.
    private final static int KARAOKE_CURRENT_COLOR = Color.parseColor("#336600");
    /**
     * Colour for strokes the animation has already passed.
     */
    private final static int KARAOKE_PREVIOUS_COLOR = Color.parseColor("#669933");
    /**
     * Colour of the animated stroke in every mode except WHOLE_CHARACTER, which uses
     * KARAOKE_CURRENT_COLOR instead.
     */
    private final static int KARAOKE_ON_WRONG_STROKE_COLOR = Color.parseColor("#ff9933");

    // Color of the guidelines drawn behind the character.
    private final static int GUIDELINE_COLOR = Color.parseColor("#b68449");

    /**
     * Fill for the font stroke that matches the pen stroke now being drawn, used only while stroke
     * numbers are shown; the next paint marks font strokes whose pen stroke passed grading.
     */
    private final static int FONT_CURRENT_COLOR = Color.parseColor("#ffaa33");
    private final static int FONT_DONE_COLOR = Color.parseColor("#3ab84a");

    // Interface to be implemented by classes that want to be notified of events on the pad.
    public interface Listener {
        // Called when a pen stroke is completed and graded.
        public void onPenStrokeComplete(PenStroke penStroke, boolean isLastStroke);

        /**
         * Called for every motion event from a stylus tool, even while touch input is switched
         * off.
         */
        public void onPenEvent();

        // Called when animating the strokes has started or stopped.
        public void onKaraokeStateChanged(KaraokeState karaokeState);

        // Called when the background is toggled.
        public void onBackgroundToggled(boolean isShown);

        /**
         * Called after a JSON character is parsed, placed and invalidated; SVG loads do not call
         * it.
         */
        public void onCharacterLoaded();
    }

    // Public enum for whether animating the strokes hasn't been processed, hasn't started,
    // or is playing.
    public enum KaraokeState {
        /**
         * Reported whenever there are no font strokes, such as an SVG outline that processStrokes
         * has not yet grouped.
         */
        NOT_PROCESSED,
        NOT_PLAYING,
        PLAYING
    }

    /**
     * The mode decides when handleMotion restarts the animation and how the timer task moves
     * between sub-states. WHOLE_CHARACTER is entered only through toggleKaraoke, which saves the
     * previous mode in mKaraokeOldMode; resetKaraoke and the HOLD_STROKE step put that mode back.
     */
    public enum KaraokeMode {
        // Animate the next stroke after each correct pen stroke
        STROKE_BY_STROKE,

        // Animate the stroke after a wrong pen stroke
        ON_WRONG_STROKE,

        // Draw the whole character
        WHOLE_CHARACTER
    }

    // Enum for the various sub-states while drawing the background stroke.
    public enum KaraokeStrokeState {
        /**
         * Sub-states cycle START to DRAWING, whose duration comes from the stroke length, then
         * FINISH; stroke modes stop there, while whole-character mode goes on to FADING and the
         * next stroke, and ends with HOLD after the last one.
         */
        START_STROKE,
        DRAWING_STROKE,
        FINISH_STROKE,
        FADING_STROKE,
        HOLD_STROKE
    }

    // Object used as a mutex to operate on the polygons and traces.
    private Object mDataLock = new Object();

    // Basic paint objects, strokes objects and paint:
    private PenStrokePainter mPenStrokePainter;
    /**
     * Receives each PenSpot and calls back plot() on this view, which inks the tiled canvas; it is
     * cleared at every ACTION_UP.
     */
    private PenSpotFilter mSpotFilter;
    /**
     * Pen stroke i is graded against font stroke i, so the list size is also the index of the next
     * expected stroke.
     */
    private ArrayList<PenStroke> mPenStrokes = new ArrayList<>();
    private Paint mFontPaint;
    private Paint mFontCurrentPaint;
    private Paint mFontDonePaint;
    private Paint mGuidelinePaint;
    private Paint mKaraokePaint;
    /**
     * Set by loadSvgFromStream, which also nulls mFontStrokes, and set to null by processStrokes
     * once the polygons are grouped into strokes.
     */
    private ArrayList<FontPolygon> mFontPolygons = null;
    /**
     * Null until a character is loaded or processStrokes builds strokes; most painting and grading
     * paths check for null first.
     */
    private ArrayList<FontStroke> mFontStrokes = null;

    // Current stroke being drawn
    private PenStroke mStroke;

    // Flags for which elements to show.
    private boolean mShowGuidelines = true;
    private boolean mShowBackground = true;
    private boolean mShowStrokeNumbers = true;
    private boolean mShowPenStrokes = true;

    // The index of which stroke in the background character is currently being drawn.
    private int mKaraokeStrokeIndex = 0;

    // The object that controls when to move onto the next stroke in the animation.
    private Timer mKaraokeTimer = null;

    // At what point of the current animation state the drawing is.
    private int mKaraokeStrokeTime = 0;

    // Sub-states when animating a stroke can be at (drawing, pause after, etc.)
    private KaraokeStrokeState mKaraokeStrokeState = KaraokeStrokeState.START_STROKE;
    /**
     * Mode to return to when whole-character animation ends; toggleKaraoke never stores
     * WHOLE_CHARACTER here.
     */
    private KaraokeMode mKaraokeOldMode = KaraokeMode.ON_WRONG_STROKE;
    private KaraokeMode mKaraokeMode = KaraokeMode.ON_WRONG_STROKE;

    // Duration of the current animation state to move onto the next one.
    private int mKaraokeStateDuration = 0;

    // The bitmap used to make the double buffer.
    private Bitmap mBitmap = null;

    // The canvas used to make the double buffer.
    private Canvas mCanvas = null;

    // Listeners for events on this pad.
    private HashSet<Listener> mListeners = new HashSet<>();

    // Reusable path - optimization.
    private Path mPath = new Path();

    // Adjusts the speed of the animation by this multiplier: 1 by default, 3 in teacher mode.
    private int mTeacherModeMultiplier = 1;

    // Whether touches on this pad currently drag the font to recenter it
    // (this is for font creation).
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mIsRecenteringFont = false;

    // Used to determine the translation from the last point that dragging the font to recenter it.
    private Point2D mRecenterLast = new Point2D(0, 0);

    /**
     * Running translation and scale applied to the vertices since the last load or clear, in view
     * units; scaleFontStrokes scales the translation too, and saveFont divides both out before
     * writing.
     */
    private Point2D mFontTranslate = new Point2D(0, 0);
    private float mFontScale = 1.0f;
    /**
     * Width saved with instance state; onSizeChanged rescales strokes by new width / this value
     * and then sets it back to -1, which means no rescale is pending.
     */
    private int mOldWidth = -1;
    /**
     * Smallest x and y and largest x and y over all font stroke vertices, with -1 marking unset;
     * scaleToFit reads only the largest values.
     */
    private Point2D mFontSouthWest = new Point2D(-1, -1);
    private Point2D mFontNorthEast = new Point2D(-1, -1);
    /**
     * When false, non-stylus motion is ignored; stylus events still draw.
     */
    private boolean mAcceptTouchEvents = true;
    /**
     * Holds the pen ink, recreated in each onSizeChanged; handleMotion calls commit() before each
     * new stroke and undo steps back with step(-1).
     */
    private TiledBitmapCanvas mTiledCanvas;

    // Holds the character passed to loadCharacter() while the View has
    // size 0.
    private byte[] mCharacterToLoad;
    /**
     * When null, pen settings are neither loaded nor saved.
     */
    private String mPreferencesFile;
    /**
     * Red paint shared by stroke numbers and their direction arrows.
     */
    private Paint mStrokeLabelPaint;
    private Paint mDebugPaint;
    /**
     * Scratch vertex that paintKaraoke overwrites for interpolated points; being static, it is
     * shared by every SketchPad instance.
     */
    private final static FontVertex mMidPoint = new FontVertex(0, 0);

    /**
     * Both constructors do the same setup through init.
     */
    public SketchPad(final Context context) {
        super(context);
        init(context);
    }

    public SketchPad(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Initializes the paint objects.
     */
    private void init(final Context context) {
        mFontPaint = new Paint();
        mFontPaint.setStyle(Paint.Style.FILL);
        mFontPaint.setColor(FONT_COLOR);
        mFontPaint.setAntiAlias(true);

        // The current and done paints copy the fill style and antialiasing from mFontPaint and
        // change only the colour.
        mFontCurrentPaint = new Paint(mFontPaint);
        mFontCurrentPaint.setColor(FONT_CURRENT_COLOR);

        mFontDonePaint = new Paint(mFontPaint);
        mFontDonePaint.setColor(FONT_DONE_COLOR);

        mGuidelinePaint = new Paint();
        mGuidelinePaint.setStyle(Paint.Style.FILL);
        mGuidelinePaint.setColor(GUIDELINE_COLOR);
        mGuidelinePaint.setStrokeWidth(1);
        mGuidelinePaint.setAntiAlias(true);

        mKaraokePaint = new Paint();
        mKaraokePaint.setStyle(Paint.Style.FILL);
        mKaraokePaint.setAntiAlias(true);

        mDebugPaint = new Paint();
        mDebugPaint.setStyle(Paint.Style.STROKE);
        mDebugPaint.setColor(Color.RED);
        mDebugPaint.setAntiAlias(true);

        mStrokeLabelPaint = new Paint();
        mStrokeLabelPaint.setStyle(Paint.Style.FILL);
        mStrokeLabelPaint.setColor(Color.RED);
        mStrokeLabelPaint.setStrokeWidth(3);
        mStrokeLabelPaint.setTextSize(24);
        mStrokeLabelPaint.setAntiAlias(true);

        // The filter gets this view as its Plotter, so every filtered spot comes back through
        // plot() onto the tiled canvas.
        mPenStrokePainter = new PenStrokePainter(getContext());
        mSpotFilter = new PenSpotFilter(this);
    }

    /**
     * Without font strokes, as while an SVG outline is being made into a font, the bounds stay
     * unset (-1).
     */
    private void updateFontBounds() {
        // Bounds are reset before the scan so stale values do not survive when there are no font
        // strokes.
        mFontSouthWest.x = -1;
        mFontSouthWest.y = -1;
        mFontNorthEast.x = -1;
        mFontNorthEast.y = -1;
        if (mFontStrokes == null) {
            return;
        }

        for (FontStroke fontStroke : mFontStrokes) {
            for (FontPolygon polygon : fontStroke.polygons) {
                for (FontVertex vertex : polygon.vertices) {
                    // Close-path vertices are left out of the bounds.
                    if (vertex.command == 'Z') {
                        continue;
                    }

                    final float x = vertex.x;
                    final float y = vertex.y;

                    // A value of -1 counts as unset, so the first vertex seeds both corners.
                    if (mFontSouthWest.x == -1 || x < mFontSouthWest.x) {
                        mFontSouthWest.x = x;
                    }
                    if (mFontSouthWest.y == -1 || y < mFontSouthWest.y) {
                        mFontSouthWest.y = y;
                    }

                    if (mFontNorthEast.x == -1 || x > mFontNorthEast.x) {
                        mFontNorthEast.x = x;
                    }

                    if (mFontNorthEast.y == -1 || y > mFontNorthEast.y) {
                        mFontNorthEast.y = y;
                    }
                }
            }
        }
    }

    /**
     * Only shrinks: the width is compared with the largest x and the height with the largest y,
     * and the height check runs on the bounds that the width step may already have changed.
     */
    public void scaleToFit() {
        final float width = getWidth();
        scaleToFitHelper(width, mFontNorthEast.x);

        final float height = getHeight();
        scaleToFitHelper(height, mFontNorthEast.y);
    }

    /**
     * For size 500 and largest coordinate 600, margin = 250 - 300 = -50 and scale = 450 / 600 =
     * 0.75; after scaling the margin becomes -37.5, the strokes shift by +37.5, and the largest
     * coordinate ends at 487.5. A coordinate within size returns at once.
     */
    private void scaleToFitHelper(final float size, final float newSize) {
        if (newSize <= size) {
            return;
        }
        float margin = size / 2.0f - newSize / 2.0f;
        final float scale = (size + margin) / newSize;
        scaleFontStrokes(scale);

        margin *= scale;
        translateFontStrokes(-margin, -margin);
        updateFontBounds();
    }

    /**
     * mFontTranslate is scaled too, so it stays in the same units as the vertices. The SVG
     * polygons, which exist only while there are no font strokes, are scaled as well.
     */
    private void scaleFontStrokes(final float k) {
        // A factor of 1 skips the full vertex pass.
        if (k == 1.0f) {
            return;
        }
        if (mFontPolygons != null) {
            for (FontPolygon polygon : mFontPolygons) {
                for (FontVertex vertex : polygon.vertices) {
                    vertex.mul(k);
                }
            }
        }
        // A null stroke list is replaced by an empty one, so only the polygons and the transform
        // fields are scaled.
        for (FontStroke stroke : mFontStrokes == null ? new ArrayList<FontStroke>() : mFontStrokes) {
            // totalLength is in the same units as the vertices and sets the drawing duration in
            // setDrawingDuration, so it must scale with them.
            stroke.totalLength *= k;
            for (FontPolygon polygon : stroke.polygons) {
                for (FontVertex vertex : polygon.vertices) {
                    vertex.mul(k);
                }
            }
        }

        // With vertices at v*s + T, scaling by k gives k*v*s + k*T, so the stored translation is
        // scaled too and still matches the vertices.
        mFontTranslate.x *= k;
        mFontTranslate.y *= k;
        mFontScale *= k;
    }

    /**
     * Shifts both the SVG polygons and the font strokes and adds the shift to mFontTranslate; for
     * 'Q' vertices the control point moves with the end point so curves keep their shape.
     */
    private void translateFontStrokes(final float x, final float y) {
        mFontTranslate.x += x;
        mFontTranslate.y += y;

        if (mFontPolygons != null) {
            for (FontPolygon polygon : mFontPolygons) {
                for (FontVertex vertex : polygon.vertices) {
                    vertex.x += x;
                    vertex.y += y;

                    if (vertex.command == 'Q') {
                        vertex.controlX += x;
                        vertex.controlY += y;
                    }
                }
            }
        }

        if (mFontStrokes == null) {
            return;
        }

        for (FontStroke stroke : mFontStrokes) {
            for (FontPolygon polygon : stroke.polygons) {
                for (FontVertex vertex : polygon.vertices) {
                    vertex.x += x;
                    vertex.y += y;

                    if (vertex.command == 'Q') {
                        vertex.controlX += x;
                        vertex.controlY += y;
                    }
                }
            }
        }
    }

    /**
     * Loads a character from a byte array. If the View's size is 0, the loading
     * will take place after a size change occurs.
     */
    public void loadCharacter(final byte[] input) {
        // A width of 0 means layout has not happened and scaling to the view is impossible, so the
        // input is kept for onSizeChanged; only the latest input is kept.
        if (getWidth() == 0) {
            mCharacterToLoad = input;
            return;
        }
        loadCharacterHelper(input);
    }

    /**
     * Order: parse, clear pen strokes and animation state, build strokes, reset the transform,
     * apply the transform stored in the first stroke in the 512-wide space, then scale to the
     * view. With stored scale 1 and translation 10 on a 1024-pixel view, a vertex at 100 becomes
     * 110 and then 220.
     */
    private void loadCharacterHelper(final byte[] input) {
        try {
            final JSONArray json = DrawUtil.getJson(input);
            // clear() runs before mDataLock is taken here and takes the lock itself.
            clear();

            synchronized (mDataLock) {
                final int n = json.length();
                mFontStrokes = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    final JSONObject fontJson = json.getJSONObject(i);
                    mFontStrokes.add(FontStroke.fromJSON(fontJson));
                }
                mFontTranslate.x = 0f;
                mFontTranslate.y = 0f;
                mFontScale = 1f;
                scaleAndTranslateFromFont();
                scaleFontStrokes(getWidth() / SAVED_FONT_WIDTH);
                updateFontBounds();
                computeStrokeLabels();

                // In stroke-by-stroke mode the first stroke starts animating as soon as the
                // character loads.
                if (mKaraokeMode == KaraokeMode.STROKE_BY_STROKE) {
                    startKaraoke();
                }
            }
            invalidate();
            notifyCharacterLoaded();
        } catch (JSONException e) {
            // If getJson throws, nothing has changed; if a stroke fails to parse, the pad is
            // already cleared and holds the strokes read so far, untransformed, and no listener is
            // told.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Labels are numbered from 1, and every polygon of a stroke gets that stroke's number.
     */
    private void computeStrokeLabels() {
        if (mFontStrokes == null) {
            return;
        }
        for (int i = 0; i < mFontStrokes.size(); i++) {
            FontStroke stroke = mFontStrokes.get(i);
            for (FontPolygon polygon : stroke.polygons) {
                computeStrokeLabel(polygon, i + 1);
            }
        }
    }

    /**
     * The stored scale and translation are read from the first stroke only; an empty or null list
     * leaves the vertices as they are.
     */
    private void scaleAndTranslateFromFont() {
        if (mFontStrokes == null || mFontStrokes.size() == 0) {
            return;
        }
        FontStroke fontStroke = mFontStrokes.get(0);
        scaleFontStrokes(fontStroke.scale);
        translateFontStrokes(fontStroke.translateX, fontStroke.translateY);
    }

    /**
     * Loads the polygons of a character from an SVG file in external storage.
     */
    public void loadLocalSvg(final String filename) {
        // The file lives under external storage; the pad is cleared before the file is opened.
        final File fd = new File(Environment.getExternalStorageDirectory(),
                "/tordetec/calligraphy/svg/" + filename);

        InputStream in;
        try {
            clear();
            in = new FileInputStream(fd);
            synchronized (mDataLock) {
                // Parsing runs under mDataLock because paintCharacter reads the polygons on the UI
                // thread.
                loadSvgFromStream(in);
            }
            in.close();
        } catch (FileNotFoundException e) {
            Log.e("tordetec", e.getMessage());
        } catch (IOException e) {
            Log.e("tordetec", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads a line-based outline: a line starting with "<svg " supplies the width, a line starting
     * with "<path d=\"" opens a polygon, and each later line is one command. It does not take
     * mDataLock itself; loadLocalSvg calls it while holding the lock.
     */
    public void loadSvgFromStream(final InputStream stream) throws IOException {
        mFontStrokes = null;
        mFontPolygons = new ArrayList<>();

        FontPolygon polygon = null;
        float lastX = 0;
        float lastY = 0;
        // Stays 1 when no width is found, so coordinates are then used unscaled.
        float scaleX = 1.0f;

        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                stream));

        String line;
        while (null != (line = reader.readLine())) {
            // <svg width="512pt" height="512pt">
            if (0 == line.indexOf("<svg ")) {
                // Takes the digits between width= and the following character; an svg width of 512
                // on a 1024-pixel view gives scaleX = 2.
                final Pattern pattern = Pattern.compile("width=.([0-9]+).");
                final Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    final float desiredWidth = getWidth();
                    final float oldWidth = Integer.parseInt(matcher.group(1));
                    scaleX = desiredWidth / oldWidth;
                }
                continue;
            }

            // <path d="M 351 390 L 350 382 L 346 375 L 340 371 L 332 369 L 323
            // 369 L 314 369 L 305 371 L 298 376 L 293 383 L 293 391 L 294 400 L
            // 298 407 L 305 411 L 314 413 L 323 412 L 332 410 L 340 406 L 346
            // 399 L 350 391 Z"/>
            if (0 == line.indexOf("<path d=\"")) {
                polygon = new FontPolygon();

                // The text after the prefix is handled as the first command of the path.
                line = line.substring("<path d=\"".length());
                if (0 == line.length()) {
                    continue;
                }
            }

            // Inside a path, each line holds one command that adds a vertex.
            if (polygon != null) {
                // Tokens are split on single spaces; M, L and Q take the last two tokens as the
                // end point, so "Q 10 20 30 40" ends at (30, 40) with control (10, 20). H and V
                // change one coordinate and keep the other from the previous command.
                final String[] segments = line.split(" ");
                final char command = segments[0].charAt(0);
                final int n = segments.length;

                switch (command) {
                    case 'M':
                    case 'L':
                    case 'Q':
                        lastX = Float.parseFloat(segments[n - 2]);
                        lastY = Float.parseFloat(segments[n - 1]);
                        break;
                    case 'H':
                        lastX = Float.parseFloat(segments[1]);
                        break;
                    case 'V':
                        lastY = Float.parseFloat(segments[1]);
                        break;
                    case 'Z':
                        // A Z closes the current polygon and opens a new one; the Z vertex, at the
                        // last position, then goes into the new polygon.
                        mFontPolygons.add(polygon);
                        polygon = new FontPolygon();
                        break;
                    // Unknown commands still add a vertex at the last position.
                    default:
                }

                final FontVertex vertex = new FontVertex(lastX, lastY);
                vertex.command = command;
                if (command == 'Q') {
                    vertex.controlX = Float.parseFloat(segments[1]);
                    vertex.controlY = Float.parseFloat(segments[2]);
                }
                // Every vertex is scaled by the width ratio found on the svg line.
                vertex.mul(scaleX);
                polygon.vertices.add(vertex);
            }
        }
    }

    /**
     * The next gesture drags the font instead of drawing; the mode ends on ACTION_UP.
     */
    public void setRecenterFontMode() {
        mIsRecenteringFont = true;
    }

    /**
     * Called when the pad is in karaoke mode and we need to move onto the next stroke.
     */
    private void goToNextStroke() {
        // Needs non-null font strokes. With three strokes, index 1 moves to 2 and gets a new
        // drawing duration; at index 2 the mode decides what happens next.
        final int next = mKaraokeStrokeIndex + 1;
        if (next < mFontStrokes.size()) {
            mKaraokeStrokeState = KaraokeStrokeState.START_STROKE;
            mKaraokeStrokeIndex = next == mFontStrokes.size() ? 0 : next;
            setDrawingDuration();
        } else {
            switch (mKaraokeMode) {
                case STROKE_BY_STROKE:
                case ON_WRONG_STROKE:
                    // Stroke modes go back to the stroke after the learner's last pen stroke.
                    resetKaraokeToCurrentStroke();
                    break;
                case WHOLE_CHARACTER:
                    mKaraokeStrokeState = KaraokeStrokeState.HOLD_STROKE;
                    // Whole-character mode holds the finished character before the timer ends the
                    // animation.
                    mKaraokeStateDuration = KARAOKE_STROKE_HOLD_STROKE_PERIOD / mTeacherModeMultiplier;
                    break;
            }
        }
    }

    /**
     * The index becomes the number of pen strokes, wrapped to 0 once all are drawn: with 4 font
     * strokes and 4 pen strokes it is 0. A duration of 0 makes the next tick leave START_STROKE at
     * once.
     */
    private void resetKaraokeToCurrentStroke() {
        mKaraokeStrokeState = KaraokeStrokeState.START_STROKE;
        final int next = mPenStrokes.size();
        mKaraokeStrokeIndex = next >= mFontStrokes.size() ? 0 : next;
        mKaraokeStateDuration = 0;
    }

    /**
     * Helper called when we move from START_STROKE to DRAWING_STROKE
     */
    private void setDrawingDuration() {
        // Duration in ms is ceil(length / (0.7 * multiplier)): a stroke of length 140 takes 200
        // ms, or 67 ms in teacher mode. An index out of range leaves the previous duration
        // unchanged.
        if (mKaraokeStrokeIndex >= 0 && mFontStrokes != null
                && mKaraokeStrokeIndex < mFontStrokes.size()) {
            final FontStroke fontStroke = mFontStrokes.get(mKaraokeStrokeIndex);
            mKaraokeStateDuration = (int) Math.ceil(fontStroke.totalLength
                    / (KARAOKE_STROKE_SPEED * mTeacherModeMultiplier));
        }
    }

    /**
     * Saves the stroke lists, the width for a later rescale, the animation counters, and whether
     * the timer is running; it also writes pen settings to preferences.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putSerializable(FIELD_POLYGONS, mFontPolygons);
        state.putSerializable(FIELD_FONT_STROKES, mFontStrokes);
        state.putSerializable(FIELD_PEN_STROKES, mPenStrokes);
        state.putInt(FIELD_WIDTH, getWidth());
        state.putInt(FIELD_KARAOKE_STROKE_INDEX, mKaraokeStrokeIndex);
        state.putInt(FIELD_KARAOKE_STROKE_TIME, mKaraokeStrokeTime);
        // Saved by ordinal, so reordering KaraokeStrokeState changes what saved values mean.
        state.putInt(FIELD_KARAOKE_STROKE_STATE, mKaraokeStrokeState.ordinal());
        state.putInt(FIELD_KARAOKE_STATE_DURATION, mKaraokeStateDuration);
        state.putBoolean(FIELD_IS_KARAOKE_PLAYING, mKaraokeTimer != null);
        state.putBoolean(FIELD_SHOW_BACKGROUND, mShowBackground);
        state.putInt(FIELD_PEN_TYPE, mPenStrokePainter.getType());
        state.putInt(FIELD_PEN_COLOR, mPenStrokePainter.getColor());
        state.putInt(FIELD_PEN_WIDTH, (int) mPenStrokePainter.getWidth());
        state.putInt(FIELD_PEN_ALPHA, mPenStrokePainter.getAlpha());
        savePenSettings();
        return state;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;

            // putSerializable needs the list contents to be Serializable; these casts read the
            // lists back unchecked.
            mFontPolygons = (ArrayList<FontPolygon>) bundle.getSerializable(FIELD_POLYGONS);
            mFontStrokes = (ArrayList<FontStroke>) bundle.getSerializable(FIELD_FONT_STROKES);

            mPenStrokes = (ArrayList<PenStroke>) bundle.getSerializable(FIELD_PEN_STROKES);

            // onSizeChanged uses this width to rescale strokes to the new size.
            mOldWidth = bundle.getInt(FIELD_WIDTH);

            mKaraokeStrokeIndex = bundle.getInt(FIELD_KARAOKE_STROKE_INDEX);
            mKaraokeStrokeTime = bundle.getInt(FIELD_KARAOKE_STROKE_TIME);
            mKaraokeStrokeState = KaraokeStrokeState.values()[bundle.getInt(FIELD_KARAOKE_STROKE_STATE)];
            mKaraokeStateDuration = bundle.getInt(FIELD_KARAOKE_STATE_DURATION);

            final boolean isKaraokePlaying = bundle.getBoolean(FIELD_IS_KARAOKE_PLAYING);
            // The timer restarts from the restored sub-state and time.
            if (isKaraokePlaying) {
                startKaraoke();
            }

            mShowBackground = bundle.getBoolean(FIELD_SHOW_BACKGROUND);

            // Pen settings come from preferences; the pen values in the bundle are not read back.
            loadPenSettings();

            super.onRestoreInstanceState(bundle.getParcelable("superState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Returns true for every event so the view keeps getting the rest of the gesture; motion
     * handling runs under mDataLock.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        synchronized (mDataLock) {
            handleMotion(event);
        }
        return true;
    }

    @SuppressLint("InlinedApi")
    private int getToolType(final MotionEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return MotionEvent.TOOL_TYPE_FINGER;
        }
        return ToolTypeUtil.getToolTypeCompat(event, 0);
    }

    /**
     * Mutates the pen strokes drawn based on the motion event.
     */
    public void handleMotion(final MotionEvent event) {

        final float x = event.getX();
        final float y = event.getY();

        if (mIsRecenteringFont) {
            // The drag delta is measured from the previous event; mRecenterLast is set on every
            // event, including ACTION_DOWN, so the first move starts from the touch-down point.
            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                final float dx = x - mRecenterLast.x;
                final float dy = y - mRecenterLast.y;
                translateFontStrokes(dx, dy);
            }

            // Bounds are recomputed only when the drag ends.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mIsRecenteringFont = false;
                updateFontBounds();
            }

            mRecenterLast.x = x;
            mRecenterLast.y = y;
            invalidate();
        } else {
            final int toolType = getToolType(event);

            // Stylus input notifies listeners and ignores mAcceptTouchEvents.
            if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                notifyPenEvent();
            } else if (!mAcceptTouchEvents) {
                return;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touching down stops any running animation and rewinds it.
                if (mKaraokeTimer != null) {
                    stopKaraoke();
                    resetKaraoke();
                }

                // A new stroke starts only while there are fewer pen strokes than font strokes, or
                // than SVG polygons during font creation; with 3 font strokes and 3 pen strokes,
                // mStroke stays null and the gesture draws nothing.
                if ((mPenStrokes != null)
                        && ((mFontStrokes != null && mPenStrokes.size() < mFontStrokes.size())
                        || (mFontPolygons != null && mPenStrokes.size() < mFontPolygons.size()))) {
                    // The tiled canvas is committed before the new stroke's ink, which undo's
                    // step(-1) depends on.
                    mTiledCanvas.commit();
                    mStroke = new PenStroke();
                    // Pen type, colour, width and alpha are copied onto the stroke at touch-down.
                    updatePenStrokePaintingProperties();
                }
            }

            if (mStroke != null) {
                final int n = mStroke.spots.size();
                boolean shouldAddPenSpot = true;
                // An event at the same position as the last spot is skipped whole, including its
                // history.
                if (n > 0) {
                    final PenSpot last = mStroke.spots.get(n - 1);
                    if (last.x == x && last.y == y) {
                        shouldAddPenSpot = false;
                    }
                }
                if (shouldAddPenSpot) {
                    // Batched historical samples are added before the current sample so the spots
                    // stay in time order.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        final PenSpot spot = new PenSpot();
                        spot.x = event.getHistoricalX(i);
                        spot.y = event.getHistoricalY(i);
                        spot.size = event.getHistoricalSize(i);
                        spot.pressure = event.getHistoricalPressure(i);
                        spot.time = event.getHistoricalEventTime(i);
                        spot.tool = getToolType(event);
                        mStroke.spots.add(spot);
                        // Each spot also goes to the spot filter, which inks it through plot().
                        mSpotFilter.addPenSpot(spot);
                    }

                    final PenSpot spot = new PenSpot();
                    spot.x = event.getX();
                    spot.y = event.getY();
                    spot.size = event.getSize();
                    spot.pressure = event.getPressure();
                    spot.time = event.getEventTime();
                    spot.tool = getToolType(event);
                    mStroke.spots.add(spot);
                    mSpotFilter.addPenSpot(spot);

                    invalidate();
                }
            }

            // The stroke is added on ACTION_DOWN after its first spot, so gradeStroke can treat
            // the last list entry as the stroke just drawn.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mStroke != null) {
                mPenStrokes.add(mStroke);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mStroke != null) {
                    // gradeStroke replaces the last list entry with the graded stroke, or returns
                    // null if there are no font strokes.
                    final PenStroke penStroke = gradeStroke();

                    if (penStroke != null) {
                        boolean isLastStroke = false;
                        if (penStroke.grade == PenStroke.Grade.PASS) {
                            // A non-null grade means font strokes exist, so this size check is
                            // safe; the stroke is last when the counts match.
                            isLastStroke = mPenStrokes.size() == mFontStrokes.size();

                            if (mKaraokeMode == KaraokeMode.STROKE_BY_STROKE
                                    || mKaraokeMode == KaraokeMode.ON_WRONG_STROKE) {
                                goToNextStroke();
                            }
                        } else {
                            // A failed stroke is removed through undo, which also points the
                            // animation at the stroke to retry.
                            undo();
                        }

                        notifyPenStrokeComplete(penStroke, isLastStroke);

                        // Stroke-by-stroke replays the next expected stroke while any remain;
                        // on-wrong-stroke replays only after a failure, and undo has already set
                        // the index to the failed stroke.
                        if (mKaraokeMode == KaraokeMode.STROKE_BY_STROKE
                                && mPenStrokes.size() < mFontStrokes.size()) {
                            startKaraoke();
                        } else if (penStroke.grade != PenStroke.Grade.PASS
                                && mKaraokeMode == KaraokeMode.ON_WRONG_STROKE) {
                            startKaraoke();
                        }
                    }
                }

                // Runs on every ACTION_UP, even without a stroke, so the painter and filter start
                // fresh for the next gesture.
                mStroke = null;
                mPenStrokePainter.reset();
                mSpotFilter.clear();
            }
        }
    }

    /**
     * Called when a stroke is created and from savePenSettings; does nothing while no stroke is
     * active.
     */
    private void updatePenStrokePaintingProperties() {
        if (mStroke != null && mPenStrokePainter != null) {
            mStroke.type = mPenStrokePainter.getType();
            mStroke.color = mPenStrokePainter.getColor();
            mStroke.width = (int) mPenStrokePainter.getWidth();
            mStroke.alpha = mPenStrokePainter.getAlpha();
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        this.setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        mTiledCanvas = new TiledBitmapCanvas(w, h, Bitmap.Config.ARGB_8888, 256, 3);
        if (mTiledCanvas == null) {
            throw new RuntimeException("onSizeChanged: Unable to allocate main buffer (" + w + "x" + h + ")");
        }

        if (mCharacterToLoad != null) {
            loadCharacterHelper(mCharacterToLoad);
            mCharacterToLoad = null;
            mOldWidth = -1;
        }

        if (mOldWidth > 0) {
            final float scale = (float) w / mOldWidth;

            scaleFontStrokes(scale);
            updateFontBounds();
            computeStrokeLabels();
            StrokeUtil.scalePenStrokes(mPenStrokes, scale);
            DrawUtil.paintPenStrokes(mPenStrokes, mPenStrokePainter, mSpotFilter, this);

            mOldWidth = -1;
        }

        // Reloaded here because the default pen width depends on the new view width.
        loadPenSettings();

        // The offscreen bitmap matches the view size and is redrawn whole on each onDraw.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (canvas == null) {
            return;
        }

        if (mBitmap == null) {
            return;
        }

        // SRC mode replaces every pixel with transparent, wiping the previous frame.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

        paintGuidelines(mCanvas);
        paintCharacter(mCanvas);
        paintKaraoke(mCanvas);
        paintPenStrokes(mCanvas);
        paintStrokeNumbers(mCanvas);

        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    public void plot(final Spot s) {
        mPenStrokePainter.strokeTo(mTiledCanvas, s);
    }

    /**
     * Paints the guidelines.
     */
    private void paintGuidelines(final Canvas canvas) {
        // Draws both diagonals and the centre cross.
        if (mShowGuidelines) {
            final int height = canvas.getHeight();
            final int width = canvas.getWidth();

            canvas.drawLine(0, 0, width, height, mGuidelinePaint);
            canvas.drawLine(width, 0, 0, height, mGuidelinePaint);
            canvas.drawLine(width / 2, 0, width / 2, height, mGuidelinePaint);
            canvas.drawLine(0, height / 2, width, height / 2, mGuidelinePaint);
        }
    }

    /**
     * Paints the pen strokes.
     */
    private void paintPenStrokes(final Canvas canvas) {
        if (mShowPenStrokes) {
            mTiledCanvas.drawTo(canvas, 0, 0, null, false);
        }
    }

    /**
     * Returns only the ink, without background or guidelines.
     */
    public Bitmap getPenStrokesBitmap() {
        return mTiledCanvas.toBitmap();
    }

    public int getPenType() {
        return mPenStrokePainter.getType();
    }

    /**
     * Pen setters affect strokes started later; an active stroke keeps the properties copied at
     * touch-down until savePenSettings copies them again.
     */
    public void setPenType(final int type) {
        mPenStrokePainter.setType(type);
    }

    public int getPenColor() {
        return mPenStrokePainter.getColor();
    }

    public void setPenColor(final int color) {
        mPenStrokePainter.setColor(color);
    }

    public int getPenAlpha() {
        return mPenStrokePainter.getAlpha();
    }

    public void setPenAlpha(final int alpha) {
        mPenStrokePainter.setAlpha(alpha);
    }

    public float getPenWidth() {
        return mPenStrokePainter.getWidth();
    }

    public void setPenWidth(final int width) {
        mPenStrokePainter.setWidth(width);
    }

    public void setPreferencesFile(final String filename) {
        mPreferencesFile = filename;
    }

    /**
     * For type, alpha and width, -1 means not stored; colour also checks the key. With no stored
     * width and a laid-out view, the recommended width is used.
     */
    private void loadPenSettings() {
        if (mPreferencesFile == null) {
            return;
        }

        final SharedPreferences settings = getContext().getSharedPreferences(mPreferencesFile, Context.MODE_PRIVATE);
        int setting;

        setting = settings.getInt(FIELD_PEN_TYPE, -1);
        if (setting != -1) {
            setPenType(setting);
        }

        setting = settings.getInt(FIELD_PEN_COLOR, -1);
        // Opaque white is -1 too, so a saved colour is known by its key.
        if (setting != -1 || settings.contains(FIELD_PEN_COLOR)) {
            setPenColor(setting);
        }

        setting = settings.getInt(FIELD_PEN_ALPHA, -1);
        if (setting != -1) {
            setPenAlpha(setting);
        }

        setting = settings.getInt(FIELD_PEN_WIDTH, -1);
        if (setting != -1) {
            setPenWidth(setting);
        } else {
            if (getWidth() > 0) {
                mPenStrokePainter.setWidth(getRecommendedPenWidth());
            }
        }
    }

    /**
     * Gives 0 before layout; on a 768-pixel view it is 768 / 512 * 25 = 37.5.
     */
    public float getRecommendedPenWidth() {
        final float scale = getWidth() / SAVED_FONT_WIDTH;
        return scale * DEFAULT_PEN_WIDTH;
    }

    /**
     * The active stroke's properties are refreshed even when no preferences file is set; commit()
     * writes synchronously.
     */
    public void savePenSettings() {
        updatePenStrokePaintingProperties();
        if (mPreferencesFile == null) {
            return;
        }

        final SharedPreferences settings = getContext().getSharedPreferences(mPreferencesFile, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        editor.putInt(FIELD_PEN_TYPE, mPenStrokePainter.getType());
        editor.putInt(FIELD_PEN_COLOR, mPenStrokePainter.getColor());
        editor.putInt(FIELD_PEN_WIDTH, (int) mPenStrokePainter.getWidth());
        editor.putInt(FIELD_PEN_ALPHA, mPenStrokePainter.getAlpha());

        editor.commit();
    }

    /**
     * Paints the numbers representing the order of the strokes.
     */
    private void paintStrokeNumbers(final Canvas canvas) {
        if (mShowStrokeNumbers && mFontStrokes != null) {
            synchronized (mDataLock) {
                for (int i = 0; i < mFontStrokes.size(); i++) {
                    if (isStrokeDone(i)) {
                        continue;
                    }
                    final FontStroke fontStroke = mFontStrokes.get(i);
                    for (FontPolygon polygon : fontStroke.polygons) {
                        paintStrokeNumber(canvas, polygon, i + 1);
                    }
                }
            }
        }
    }

    /**
     * Toggles animation of the strokes.
     */
    public KaraokeState animateStrokes() {
        if (mFontStrokes == null) {
            synchronized (mDataLock) {
                processStrokes();
            }
        }

        if (mFontStrokes == null || mFontStrokes.size() == 0) {
            return KaraokeState.NOT_PROCESSED;
        }

        return toggleKaraoke();
    }

    /**
     * Only stroke-by-stroke starts the timer here; other modes leave a running timer alone.
     */
    public void setKaraokeMode(final KaraokeMode mode) {
        mKaraokeMode = mode;
        if (mKaraokeMode == KaraokeMode.STROKE_BY_STROKE) {
            startKaraoke();
        }
    }

    /**
     * Starting plays the whole character from stroke 0; stopping rewinds and restores the saved
     * mode.
     */
    public KaraokeState toggleKaraoke() {
        KaraokeState ret;

        if (mKaraokeTimer == null) {
            if (mKaraokeMode != KaraokeMode.WHOLE_CHARACTER) {
                // Keeps the saved mode from being overwritten while whole-character mode is
                // already active.
                mKaraokeOldMode = mKaraokeMode;
            }

            mKaraokeMode = KaraokeMode.WHOLE_CHARACTER;
            mKaraokeStrokeIndex = 0;
            mKaraokeStrokeState = KaraokeStrokeState.START_STROKE;

            startKaraoke();
            ret = KaraokeState.PLAYING;
        } else {
            stopKaraoke();
            resetKaraoke();
            ret = KaraokeState.NOT_PLAYING;
        }

        return ret;
    }

    /**
     * -1 means no font strokes exist.
     */
    public int getNumFontStrokes() {
        return mFontStrokes == null ? -1 : mFontStrokes.size();
    }

    /**
     * Returns the field itself, so changes by callers affect grading and painting.
     */
    public ArrayList<PenStroke> getPenStrokes() {
        return mPenStrokes;
    }

    /**
     * Swaps the list under the lock; the ink on the tiled canvas is not repainted here.
     */
    public void setPenStrokes(final ArrayList<PenStroke> penStrokes) {
        synchronized (mDataLock) {
            mPenStrokes = penStrokes;
        }
    }

    /**
     * Ticks every 50 / multiplier ms, 16 ms in teacher mode by integer division; the task runs on
     * the Timer thread, and listeners are notified while mDataLock is held.
     */
    public void startKaraoke() {
        synchronized (mDataLock) {
            // A timer already running is replaced, so only one animates the strokes.
            if (mKaraokeTimer != null) {
                mKaraokeTimer.cancel();
            }
            mKaraokeTimer = new Timer();
            mKaraokeTimer.scheduleAtFixedRate(new StrokesKaraokeTask(), 0, KARAOKE_STROKE_PERIOD / mTeacherModeMultiplier);
            notifyKaraokeStateChanged();
        }
    }

    /**
     * Listeners are notified only when a timer was running.
     */
    private void stopKaraoke() {
        synchronized (mDataLock) {
            if (mKaraokeTimer != null) {
                mKaraokeTimer.cancel();
                mKaraokeTimer.purge();
                mKaraokeTimer = null;
                notifyKaraokeStateChanged();
            }
        }
    }

    /**
     * Cannot be undone; affects durations computed later and the tick period from the next
     * startKaraoke.
     */
    public void setTeacherMode() {
        mTeacherModeMultiplier = 3;
    }

    /**
     * NOT_PLAYING and PLAYING depend only on whether a timer exists.
     */
    public KaraokeState getKaraokeState() {
        if (mFontStrokes == null || mFontStrokes.size() == 0) {
            return KaraokeState.NOT_PROCESSED;
        }

        return mKaraokeTimer == null ? KaraokeState.NOT_PLAYING
                : KaraokeState.PLAYING;
    }

    /**
     * Grades the last pen stroke at its index with scale width / 512. Needs at least one pen
     * stroke, which handleMotion ensures by adding the stroke at touch-down; returns null with no
     * font strokes or too many pen strokes.
     */
    private PenStroke gradeStroke() {
        PenStroke penStroke = null;
        synchronized (mDataLock) {
            if (mFontStrokes != null && mPenStrokes.size() <= mFontStrokes.size()) {
                final int index = mPenStrokes.size() - 1;
                final PenStroke existingPenStroke = mPenStrokes.get(index);

                final float scale = getWidth() / SAVED_FONT_WIDTH;
                penStroke = StrokeUtil.gradeStroke(mFontStrokes, index, existingPenStroke, scale);
                mPenStrokes.set(index, penStroke);
            }
        }
        return penStroke;
    }

    /**
     * Processes the pen strokes, converting them into font strokes, by finding
     * which pen stroke each polygon is closest to.
     */
    private void processStrokes() {
        // Needs mFontPolygons whenever pen strokes exist; the new font strokes number the same as
        // the pen strokes.
        if (mPenStrokes.size() == 0) {
            return;
        }
        if (mFontStrokes == null) {
            mFontStrokes = new ArrayList<>();
        }
        mFontStrokes.clear();

        for (int i = 0; i < mPenStrokes.size(); i++) {
            mFontStrokes.add(new FontStroke());
        }

        for (FontPolygon polygon : mFontPolygons) {
            for (FontVertex vertex : polygon.vertices) {
                // Each vertex gets one fresh candidate per pen stroke; a negative distance below
                // counts as not yet set.
                vertex.strokeCandidates.clear();
                for (int i = 0; i < mPenStrokes.size(); i++) {
                    vertex.strokeCandidates.add(vertex.new StrokeCandidate());
                }
            }
        }

        for (int i = 0; i < mPenStrokes.size(); i++) {
            final PenStroke stroke = mPenStrokes.get(i);

            float totalLengthAccumulated = 0;

            // Each pen segment is visited in order while the arc length so far accumulates.
            for (int j = 1; j < stroke.spots.size(); j++) {
                final PenSpot spot2 = stroke.spots.get(j);
                final PenSpot spot1 = stroke.spots.get(j - 1);

                final Point2D strokeStart = new Point2D(spot1.x, spot1.y);
                final Point2D strokeEnd = new Point2D(spot2.x, spot2.y);

                final float strokeLength = strokeStart.distance(strokeEnd);
                if (strokeLength == 0) {
                    // Skip zero-length segments.
                    continue;
                }

                final Vector2D strokeUnit = new Vector2D(strokeStart, strokeEnd).normalize();
                final Vector2D strokeOrtho = strokeUnit.ortho();

                for (FontPolygon polygon : mFontPolygons) {
                    for (FontVertex vertex : polygon.vertices) {
                        final Point2D vertexPoint = new Point2D(vertex.x, vertex.y);
                        // Find the point along the segment closest to the vertex, and its
                        // distance from the vertex.

                        float t;
                        float d;

                        final Vector2D startToVertex = new Vector2D(strokeStart, vertexPoint);
                        // Finds the closest point on the segment. For segment (0,0)-(10,0) and
                        // vertex (4,3), the point lies between the ends, t = 4 / 10 = 0.4 and d =
                        // 3, so the vertex sits 4 units past the earlier arc length.
                        if (strokeUnit.dotProd(startToVertex) < 0) {
                            t = 0;
                            d = strokeStart.distance(vertexPoint);
                        } else if (strokeUnit.dotProd(new Vector2D(strokeEnd,
                                vertexPoint)) > 0) {
                            t = 1;
                            d = strokeEnd.distance(vertexPoint);
                        } else {
                            t = strokeUnit.dotProd(startToVertex) / strokeLength;
                            d = Math.abs(strokeOrtho.dotProd(startToVertex));
                        }
                        // Turns the segment fraction into arc length along the whole pen stroke.
                        final float newLengthAccumulated = totalLengthAccumulated + t
                                * strokeLength;

                        final FontVertex.StrokeCandidate candidate = vertex.strokeCandidates.get(i);

                        // Keeps, per vertex and pen stroke, the nearest segment's distance and
                        // position.
                        if (candidate.distance < 0 || candidate.distance > d) {
                            candidate.distance = d;
                            candidate.t = newLengthAccumulated;
                        }
                    }
                }

                totalLengthAccumulated += strokeLength;
            }

            // The pen stroke's length becomes the font stroke's length, which sets its drawing
            // duration.
            mFontStrokes.get(i).totalLength = totalLengthAccumulated;
        }

        // Assigns each polygon to the pen stroke with the smallest summed vertex distance. On a
        // tie the earlier pen stroke wins. A pen stroke with no non-zero segment leaves its
        // distances unset, so it is kept only until another stroke is found. Each vertex's t then
        // becomes its arc-length position along that stroke.
        for (FontPolygon polygon : mFontPolygons) {
            int minIndex = -1;
            float minDistance = -1;
            for (int i = 0; i < mPenStrokes.size(); i++) {
                float totalDistance = 0;
                for (FontVertex vertex : polygon.vertices) {
                    totalDistance += vertex.strokeCandidates.get(i).distance;
                }
                if (minDistance < 0 || (totalDistance >= 0 && minDistance > totalDistance)) {
                    minDistance = totalDistance;
                    minIndex = i;
                }
            }
            polygon.strokeIndex = minIndex;
            for (FontVertex vertex : polygon.vertices) {
                vertex.t = vertex.strokeCandidates.get(minIndex).t;
            }
            // paintKaraoke compares polygon.strokeIndex with the animated stroke index.
            mFontStrokes.get(minIndex).polygons.add(polygon);
        }

        // The pen strokes are used up: the list and the ink are cleared, and the polygons are
        // reachable only through mFontStrokes.
        mPenStrokes.clear();

        clearTiledCanvas();

        mFontPolygons = null;
        resetKaraoke();
    }

    /**
     * Stops any timer, restores the saved mode after whole-character play, and rewinds every
     * counter to the first stroke.
     */
    private void resetKaraoke() {
        if (mKaraokeTimer != null) {
            stopKaraoke();
        }

        if (mKaraokeMode == KaraokeMode.WHOLE_CHARACTER) {
            mKaraokeMode = mKaraokeOldMode;
        }
        mKaraokeStrokeState = KaraokeStrokeState.START_STROKE;
        mKaraokeStrokeIndex = 0;
        mKaraokeStrokeTime = 0;
        mKaraokeStateDuration = 0;
    }

    /**
     * Paints over the canvas with the font strokes or polygons, if they're not
     * loaded, in the Paint object preloaded to paint strokes.
     */
    private void paintCharacter(final Canvas canvas) {
        if (!mShowBackground) {
            return;
        }

        synchronized (mDataLock) {
            if (mFontStrokes == null) {
                if (mFontPolygons == null) {
                    return;
                }
                for (FontPolygon polygon : mFontPolygons)
                    DrawUtil.drawPolygon(canvas, polygon, mPath, mFontPaint);
            } else {
                int currentStrokeIndex = -1;

                for (int i = 0; i < mFontStrokes.size(); i++) {
                    if (!mShowStrokeNumbers || mStroke == null || !isCurrentStroke(i)) {
                        final FontStroke stroke = mFontStrokes.get(i);
                        paintStroke(canvas, stroke, isStrokeDone(i) ? mFontDonePaint : mFontPaint);
                    } else {
                        currentStrokeIndex = i;
                    }
                }
                if (currentStrokeIndex != -1) {
                    final FontStroke stroke = mFontStrokes.get(currentStrokeIndex);
                    paintStroke(canvas, stroke, mFontCurrentPaint);
                }
            }
        }
    }

    private void paintStroke(final Canvas canvas, final FontStroke stroke, final Paint paint) {
        for (final FontPolygon polygon : stroke.polygons) {
            DrawUtil.drawPolygon(canvas, polygon, mPath, paint);
        }
    }

    /**
     * False unless the index is valid in both lists and that pen stroke passed grading.
     */
    private boolean isStrokeDone(final int i) {
        if (mFontStrokes == null || mPenStrokes == null
                || i < 0
                || i >= mFontStrokes.size()
                || i >= mPenStrokes.size()) {
            return false;
        }
        final PenStroke penStroke = mPenStrokes.get(i);
        return penStroke.grade == PenStroke.Grade.PASS;
    }

    /**
     * True for the index of the last pen stroke, the one still being drawn while mStroke is set.
     */
    private boolean isCurrentStroke(final int i) {
        return mFontStrokes != null && mPenStrokes != null && i >= 0 && i < mFontStrokes.size() && i == mPenStrokes.size() - 1;
    }

    /**
     * Looks for the first run of grade points whose angle falls in the same bucket for at least n
     * / 7 points, and anchors the label a fifteenth of the way into it; with no such run the
     * anchor is n / 15, for example 4 when n is 70.
     */
    private void computeStrokeLabel(final FontPolygon polygon, final int strokeNumber) {
        StrokeUtil.initGradePoints(polygon, 1.0f);
        final int n = polygon.gradePoints.size();
        if (n == 0) {
            return;
        }
        final int leastNumTolerance = n / 7;
        int tolerance = 0;

        int leastIndex = Integer.MAX_VALUE;
        int startIndex = (int) (n / 15D);
        int leastIndexStart = 0;

        for (int i = 0; i < n; i++) {
            final FontGradePoint point = polygon.gradePoints.get(i);
            // Integer division puts angles into whole buckets: 1.9 gives (int) 28.5 = 28, and 28 /
            // 15 = 1.
            final int leastDegree = (int) (point.angle * 15) / 15;

            if (leastDegree == leastIndex) {
                tolerance++;
            }

            if (leastDegree != leastIndex) {
                if (tolerance >= leastNumTolerance) {
                    startIndex = (int) ((i - leastIndexStart) / 15D);
                    startIndex += leastIndexStart;
                    break;
                }
                else {
                    tolerance = 0;
                    leastIndexStart = i;
                }

                leastIndex = leastDegree;
            }
        }

        // The end point is at most 25 points past the start and not beyond the midpoint: with n =
        // 70 and start 4 it is min(29, 35) = 29.
        int endIndex = Math.min(startIndex + 25, n / 2);
        final FontGradePoint startPoint = polygon.gradePoints.get(startIndex);

        FontGradePoint startPoint2 = startPoint;
        // When the anchor's angle is above 1.2, the halfway index is used instead.
        if (startPoint2.angle > 1.2D) {
            startPoint2 = polygon.gradePoints.get(startIndex / 2);
        }
        final FontGradePoint endPoint = polygon.gradePoints.get(endIndex);

        final double angle = endPoint.angle;

        // Offset the label from the anchor point, wider for more digits.
        final int numDigits = strokeNumber / 10 + 1;
        // For stroke 12, numDigits is 2, so the default offset is (-10, -10) and the other branch
        // gives (-30, 10).
        float pointX = numDigits * (-5);
        float pointY = -10;

        if (angle > 1.2566370614359172 && angle < Math.PI * 1.5D) {
            pointX = numDigits * (-10) - 10;
            pointY = 10;
        }

        // paintStrokeNumber reads these three values; the arrow points along the end point's
        // angle.
        polygon.labelPoint = new Point2D(startPoint2.x + pointX, startPoint2.y + pointY);
        polygon.arrowPoint = new Point2D(startPoint2.x, startPoint2.y);
        polygon.arrowDegrees = (float) Math.toDegrees(angle);
    }

    /**
     * Polygons with no grade points have no label and are skipped. The arrow is drawn in a
     * translated, rotated frame as a circle of radius 5 and a 30-pixel shaft with two head lines;
     * save and restore keep that transform from spreading to later drawing.
     */
    private void paintStrokeNumber(final Canvas canvas, final FontPolygon polygon, final int strokeNumber) {
        if (polygon.labelPoint != null) {
            canvas.drawText(String.valueOf(strokeNumber), polygon.labelPoint.x, polygon.labelPoint.y, mStrokeLabelPaint);
            canvas.save();
            canvas.translate(polygon.arrowPoint.x, polygon.arrowPoint.y);
            canvas.rotate(polygon.arrowDegrees);
            canvas.drawCircle(0, 0, 5, mStrokeLabelPaint);
            canvas.drawLine(0, 0, 30, 0, mStrokeLabelPaint);
            canvas.drawLine(22, 5, 30, 0, mStrokeLabelPaint);
            canvas.drawLine(22, -5, 30, 0, mStrokeLabelPaint);
            canvas.restore();
        }
    }

    /**
     * Draws a section from the background stroke character with its color, onto
     * the bitmap.
     */
    private void paintKaraoke(final Canvas canvas) {
        if (mFontStrokes == null || mFontStrokes.size() == 0 || mKaraokeStrokeIndex < -1) {
            return;
        }

        for (final FontStroke stroke : mFontStrokes) {
            int strokeColor = KARAOKE_PREVIOUS_COLOR;

            for (final FontPolygon polygon : stroke.polygons) {
                if (polygon.strokeIndex > mKaraokeStrokeIndex) {
                    // Strokes after the animated one are not painted.
                    continue;
                }
                // In STROKE_BY_STROKE and ON_WRONG_STROKE, only paint current stroke.
                if (mKaraokeMode != KaraokeMode.STROKE_BY_STROKE && mKaraokeMode != KaraokeMode.ON_WRONG_STROKE || polygon.strokeIndex == mKaraokeStrokeIndex) {
                    float t = stroke.totalLength;

                    if (polygon.strokeIndex == mKaraokeStrokeIndex) {
                        final int currentColor = mKaraokeMode == KaraokeMode.WHOLE_CHARACTER ? KARAOKE_CURRENT_COLOR
                                : KARAOKE_ON_WRONG_STROKE_COLOR;

                        // Don't draw the stroke before its animation has started.
                        if (mKaraokeStrokeState == KaraokeStrokeState.START_STROKE) {
                            continue;
                        }
                        if (mKaraokeStrokeState == KaraokeStrokeState.DRAWING_STROKE) {
                            // Cut off the part of the current stroke being animated right now.
                            strokeColor = currentColor;
                            // t grows as time * 0.7 * multiplier and reaches the stroke length
                            // when time reaches the duration; a 140-long stroke is half drawn at
                            // 100 ms.
                            t = mKaraokeStrokeTime * KARAOKE_STROKE_SPEED * mTeacherModeMultiplier;
                        }
                        if (mKaraokeStrokeState == KaraokeStrokeState.FINISH_STROKE) {
                            // At the end of the animation, show the current stroke at full color.
                            strokeColor = currentColor;
                        }
                        if (mKaraokeStrokeState == KaraokeStrokeState.FADING_STROKE) {
                            // At the end of the current stroke when entire character is being animated,
                            // fade from the current color to the previous-stroke color.
                            final float k = (float) mKaraokeStrokeTime / mKaraokeStateDuration;
                            final int r = (int) ((1 - k) * Color.red(currentColor) + k
                                    * Color.red(KARAOKE_PREVIOUS_COLOR));
                            final int g = (int) ((1 - k) * Color.green(currentColor) + k
                                    * Color.green(KARAOKE_PREVIOUS_COLOR));
                            final int b = (int) ((1 - k) * Color.blue(currentColor) + k
                                    * Color.blue(KARAOKE_PREVIOUS_COLOR));

                            strokeColor = Color.rgb(r, g, b);
                        }
                    }

                    mPath.reset();
                    boolean first = true;
                    final int n = polygon.vertices.size();
                    for (int i = 0; i < n; i++) {
                        // Neighbours wrap around, since the polygon is closed.
                        final FontVertex prevVertex = polygon.vertices.get((i - 1 + n) % n);
                        final FontVertex vertex = polygon.vertices.get(i);
                        final FontVertex nextVertex = polygon.vertices.get((i + 1) % n);
                        // A vertex at or before t is kept as it is; later vertices are clipped
                        // back toward drawn neighbours.
                        if (vertex.t <= t) {
                            first = addPointToPath(mPath, vertex, first);
                        } else {
                            // Vertices beyond t are replaced by points interpolated towards
                            // the neighbouring vertices that are already drawn.
                            if (prevVertex.t < t) {
                                StrokeUtil.interpolate(prevVertex, vertex, false, t, mMidPoint);
                                first = addPointToPath(mPath, mMidPoint, first);
                            }
                            if (nextVertex.t < t) {
                                StrokeUtil.interpolate(nextVertex, vertex, true, t, mMidPoint);

                                final char realCommand = mMidPoint.command;
                                // The clipped point joins with a straight line; its own command is
                                // then restored to reach the next vertex, which is added here and
                                // skipped by i++.
                                mMidPoint.command = 'L';
                                first = addPointToPath(mPath, mMidPoint, first);
                                mMidPoint.command = realCommand;

                                mMidPoint.x = nextVertex.x;
                                mMidPoint.y = nextVertex.y;
                                i++;
                                addPointToPath(mPath, mMidPoint, first);
                            }
                        }
                    }

                    // mPath is reset and closed for each polygon, since one Path object is reused.
                    mPath.close();
                    mKaraokePaint.setColor(strokeColor);
                    canvas.drawPath(mPath, mKaraokePaint);
                }
            }
        }
    }

    /**
     * Moves to the first point and appends the rest; it returns false every time, so the caller's
     * flag turns off after the first point.
     */
    private boolean addPointToPath(final Path path, final FontVertex vertex, final boolean first) {
        if (first) {
            path.moveTo(vertex.x, vertex.y);
        } else {
            DrawUtil.addVertexToPath(path, vertex);
        }
        return false;
    }

    /**
     * Erases the latest pen stroke. If we're undoing all the pen strokes, clear
     * the bitmap.
     */
    public void undo() {
        synchronized (mDataLock) {
            if (!mPenStrokes.isEmpty()) {
                mPenStrokes.remove(mPenStrokes.size() - 1);

                mKaraokeStrokeIndex = mPenStrokes.size();

                if (mPenStrokes.size() == 0) {
                    clearTiledCanvas();
                } else {
                    mTiledCanvas.step(-1);
                }
            }
        }
    }

    /**
     * Clears everything + reset flags for animation, etc. Called when erasing.
     */
    public void clear() {
        synchronized (mDataLock) {
            mPenStrokes.clear();
            resetKaraoke();
            mFontTranslate.x = 0f;
            mFontTranslate.y = 0f;
            mFontScale = 1f;
            clearTiledCanvas();
            // Makes guidelines and background visible again; showBackground also notifies
            // listeners.
            showGuidelines();
            showBackground();
            invalidate();
        }
    }

    /**
     * Skipped before the first layout, when there is no tiled canvas yet.
     */
    private void clearTiledCanvas() {
        if (mTiledCanvas != null) {
            mTiledCanvas.commit();
            mTiledCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        }
    }

    /**
     * Manipulates flags determining what is shown for guidelines, the
     * background, and pen strokes.
     */
    public void showGuidelines() {
        mShowGuidelines = true;
    }

    public void hideGuidelines() {
        mShowGuidelines = false;
    }

    public void showBackground() {
        mShowBackground = true;
        notifyBackgroundToggled();
    }

    public void hideBackground() {
        mShowBackground = false;
        notifyBackgroundToggled();
    }

    public void showPenStrokes() {
        mShowPenStrokes = true;
    }

    public void hidePenStrokes() {
        mShowPenStrokes = false;
    }

    /**
     * Returns the new visibility after notifying listeners.
     */
    public boolean toggleBackground() {
        mShowBackground = !mShowBackground;
        notifyBackgroundToggled();
        return mShowBackground;
    }

    public void showStrokeNumbers() {
        mShowStrokeNumbers = true;
        invalidate();
    }

    public void hideStrokeNumbers() {
        mShowStrokeNumbers = false;
        invalidate();
    }

    public boolean getAcceptTouchEvents() {
        return mAcceptTouchEvents;
    }

    /**
     * Stylus input is not affected.
     */
    public void setAcceptTouchEvents(final boolean value) {
        mAcceptTouchEvents = value;
    }

    /**
     * Saves the font strokes, compressed and encrypted, to a file named after
     * the character code.
     *
     * @throws JSONException If the JSON is in a bad format
     * @throws IOException   If there's problems writing
     */
    public String saveFont(final String name)
            throws IOException, JSONException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        // Writes the strokes, converted for storage, to a .chr file named after the argument.
        final File sdDir = new File(Environment.getExternalStorageDirectory(),
                "/tordetec/calligraphy/chr/");
        //noinspection ResultOfMethodCallIgnored
        sdDir.mkdirs();

        final File sdFile = new File(sdDir, name + ".chr");
        // The view transform is stored in every stroke, but loading reads it only from the first
        // stroke. Loading applies the translation in the 512-wide space, so it is stored in it.
        for (FontStroke fontStroke : mFontStrokes) {
            fontStroke.translateX = mFontTranslate.x * SAVED_FONT_WIDTH / getWidth();
            fontStroke.translateY = mFontTranslate.y * SAVED_FONT_WIDTH / getWidth();
            fontStroke.scale = mFontScale;
        }
        scaleFontStrokes(1.0f / mFontScale);
        translateFontStrokes(-mFontTranslate.x, -mFontTranslate.y);

        final float scale = SAVED_FONT_WIDTH / getWidth();
        scaleFontStrokes(scale);

        final JSONArray json = new JSONArray();
        for (FontStroke fontStroke : mFontStrokes) {
            json.put(fontStroke.toJSON());
        }

        final String jsonStr = json.toString();
        // The JSON text is gzip-compressed and then AES-encrypted with the key held in StrokeUtil.
        final byte[] compressed = StrokeUtil.gzipCompress(jsonStr);

        final SecretKeySpec skeyspec = new SecretKeySpec(StrokeUtil.FONT_KEY, "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
        final byte[] encrypted = cipher.doFinal(compressed);

        // The stream closes even if writing fails; an exception anywhere before the restore below
        // leaves the vertices in their save-time coordinates.
        try (FileOutputStream out = new FileOutputStream(sdFile)) {
            out.write(encrypted);
        }

        // Reapplies the stored transform in the saved space and reverses the save-space scaling,
        // as loading does, so the on-screen character ends where it was.
        scaleAndTranslateFromFont();
        scaleFontStrokes(1.0f / scale);

        // Returns the path of the file written.
        return sdFile.toString();
    }

    /**
     * One file per pen stroke, limited to the font stroke count, all sharing one timestamp.
     */
    public void savePenStrokes(final String name) throws IOException, JSONException {
        final File sdDir = new File(Environment.getExternalStorageDirectory(),
                "/tordetec/calligraphy/pen/");
        //noinspection ResultOfMethodCallIgnored
        sdDir.mkdirs();

        final Date date = new Date();
        for (int i = 0; i < mPenStrokes.size() && i < mFontStrokes.size(); i++) {
            final PenStroke penStroke = mPenStrokes.get(i);
            savePenStroke(name, penStroke, i, date);
        }
    }

    /**
     * The stroke is taken to be the last in the list when it passed; a failed one was already
     * removed by undo, so with 3 strokes left a failed fourth gets index 3.
     */
    public void savePenStroke(final String name, final PenStroke penStroke, final Date date)
            throws IOException, JSONException {
        final int n = mPenStrokes.size();
        savePenStroke(name, penStroke, penStroke.grade == PenStroke.Grade.PASS ? n - 1 : n, date);
    }

    /**
     * Moves the spots into the 512-wide space, removes the first font stroke's stored transform,
     * writes the JSON, then reverses both steps in opposite order so the in-memory stroke ends
     * unchanged. The filename holds the name, index, grade and a timestamp in yyyyMMdd-HHmmss
     * form.
     */
    private void savePenStroke(final String name, final PenStroke penStroke, final int index, final Date date)
            throws IOException, JSONException {
        final File sdDir = new File(Environment.getExternalStorageDirectory(),
                "/tordetec/calligraphy/pen/");
        //noinspection ResultOfMethodCallIgnored
        sdDir.mkdirs();

        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        final String dateStr = format.format(date);
        final float scale = SAVED_FONT_WIDTH / getWidth();
        for (PenSpot penSpot : penStroke.spots) {
            penSpot.mul(scale);
        }

        final FontStroke firstStroke = mFontStrokes.get(0);
        // Negated translation and inverse scale; the call at 1709 applies the forward transform
        // again.
        penStroke.scaleAndTranslate(-firstStroke.translateX, -firstStroke.translateY,
                1.0f / firstStroke.scale);

        final String strokeFilename = "stroke_test." + name + "." + String.valueOf(index) + "."
                + penStroke.grade.toString() + "." + dateStr + ".obj";

        final File sdFile = new File(sdDir, strokeFilename);

        try (BufferedWriter out = new BufferedWriter(new FileWriter(sdFile))) {
            out.write(penStroke.toJSON().toString());
        }

        penStroke.scaleAndTranslate(firstStroke.translateX, firstStroke.translateY, firstStroke.scale);
        for (PenSpot penSpot : penStroke.spots) {
            penSpot.mul(1.0f / scale);
        }
    }

    /**
     * Registers a listener for events on the pad.
     */
    public void registerListener(final Listener listener) {
        // Kept in a HashSet, so registering the same listener twice has no effect and call order
        // is not fixed.
        mListeners.add(listener);
    }

    public void unregisterListener(final Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyCharacterLoaded() {
        for (Listener listener : mListeners) {
            listener.onCharacterLoaded();
        }
    }

    /**
     * Also reached from the timer task through stopKaraoke, so listeners may run on the Timer
     * thread while mDataLock is held.
     */
    private void notifyKaraokeStateChanged() {
        for (Listener listener : mListeners) {
            listener.onKaraokeStateChanged(getKaraokeState());
        }
    }

    private void notifyBackgroundToggled() {
        for (Listener listener : mListeners) {
            listener.onBackgroundToggled(mShowBackground);
        }
    }

    private void notifyPenStrokeComplete(final PenStroke penStroke, boolean isLastStroke) {
        for (Listener listener : mListeners) {
            listener.onPenStrokeComplete(penStroke, isLastStroke);
        }
    }

    /**
     * Public, so outside code can raise pen events as handleMotion does.
     */
    public void notifyPenEvent() {
        for (Listener listener : mListeners) {
            listener.onPenEvent();
        }
    }

    /**
     * Timer task used in pad as the callback in the Timer after a certain
     * interval has passed to move to the next stroke in the animation, draw a
     * tiny segment in the current stroke, etc.
     */
    private class StrokesKaraokeTask extends TimerTask {

        @Override
        public void run() {
            synchronized (mDataLock) {
                // A change happens on the tick after the time reaches the duration; a duration of
                // 0 changes on the next tick.
                if (mKaraokeStrokeTime >= mKaraokeStateDuration) {
                    mKaraokeStrokeTime = 0;
                    switch (mKaraokeStrokeState) {
                        case START_STROKE:
                            mKaraokeStrokeState = KaraokeStrokeState.DRAWING_STROKE;
                            setDrawingDuration();
                            break;
                        case DRAWING_STROKE:
                            mKaraokeStrokeState = KaraokeStrokeState.FINISH_STROKE;
                            switch (mKaraokeMode) {
                                case STROKE_BY_STROKE:
                                case ON_WRONG_STROKE:
                                    mKaraokeStateDuration = KARAOKE_STROKE_FADE_DURATION / mTeacherModeMultiplier;
                                    break;
                                case WHOLE_CHARACTER:
                                    // Whole-character mode leaves FINISH_STROKE on the next tick.
                                    mKaraokeStateDuration = 0;
                                    break;
                            }
                            break;
                        case FINISH_STROKE:
                            switch (mKaraokeMode) {
                                case STROKE_BY_STROKE:
                                case ON_WRONG_STROKE:
                                    mKaraokeStrokeState = KaraokeStrokeState.START_STROKE;
                                    // stopKaraoke cancels this timer from its own task, so this
                                    // run is its last.
                                    stopKaraoke();
                                    break;
                                case WHOLE_CHARACTER:
                                    mKaraokeStrokeState = KaraokeStrokeState.FADING_STROKE;
                                    mKaraokeStateDuration = KARAOKE_STROKE_FADE_DURATION / mTeacherModeMultiplier;
                                    break;
                            }
                            break;
                        case FADING_STROKE:
                            // Should only get here if animating the whole character.
                            goToNextStroke();
                            break;
                        case HOLD_STROKE:
                            // One last state before animation for whole character ends.
                            mKaraokeMode = mKaraokeOldMode;
                            // The animation returns to the stroke after the learner's last pen
                            // stroke.
                            resetKaraokeToCurrentStroke();
                            stopKaraoke();
                            break;
                    }
                } else {
                    // 50 / multiplier by integer division, so 16 ms per tick in teacher mode.
                    mKaraokeStrokeTime += KARAOKE_STROKE_PERIOD / mTeacherModeMultiplier;
                }

                // Clamping keeps the fade factor at most 1 and the drawn length within the stroke:
                // with duration 67, time goes 64, then 80 clamped to 67, then changes state on the
                // next tick.
                if (mKaraokeStrokeTime > mKaraokeStateDuration) {
                    mKaraokeStrokeTime = mKaraokeStateDuration;
                }
            }

            postInvalidate();
        }
    }
}
