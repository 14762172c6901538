package com.norvanex.library;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.google.android.apps.markers.SpotFilter;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;

/**
 * Static helpers for scoring, drawing font polygons and replaying saved pen strokes.
 */
public abstract class DrawUtil {
    private static final String TAG = "norvanex";

    /**
     * Compute score:
     * 0 = did not finish
     * 1 = over optimal but finished
     * 2 = slightly over optimal or using guidance
     * 3 = optimal
     * @param numPenStrokeTries pen strokes drawn
     * @param numFontStrokes correct number of strokes per font
     * @param guided true if letter guidance was used
     * @return score between 0 and 3
     */
    public static int computeScore(int numPenStrokeTries, int numFontStrokes, boolean guided) {
        int score = 0;
        // Zero font strokes, or fewer tries than font strokes, scores 0. The checks run from
        // loosest to strictest so the last match wins. With 3 font strokes: up to 6 tries is 1, up
        // to 4 is 2, exactly 3 is 3, and 7 or more stays 0.
        if (numFontStrokes != 0 && numPenStrokeTries >= numFontStrokes) {
            int maxStars = 2;
            int oneStarNumStrokes = 2 * numFontStrokes;
            if (numPenStrokeTries <= oneStarNumStrokes) {
                score = 1;
            }
            // The allowance is the font stroke count plus a third of it, rounded up. For example,
            // 4 font strokes allow 4 + 2 = 6 tries.
            int twoStarsNumStrokes = numFontStrokes + (int)Math.ceil(numFontStrokes / 3.0f);
            if (numPenStrokeTries <= twoStarsNumStrokes) {
                score = 2;
            }
            if (numPenStrokeTries == numFontStrokes) {
                score = 3;
            }
            if (guided) {
                score = Math.min(maxStars, score);
            }
        }
        return score;
    }

    /**
     * Draw filled polygon on canvas
     */
    public static void drawPolygon(Canvas canvas, FontPolygon polygon, Path path, Paint paint) {
        // The Path is shared across calls and must be reset first. The first vertex is always a
        // moveTo, whatever its command. An empty polygon draws an empty path.
        path.reset();
        for (int i = 0; i < polygon.vertices.size(); i++) {
            FontVertex vertex = polygon.vertices.get(i);
            if (i == 0) {
                path.moveTo(vertex.x, vertex.y);
            } else {
                addVertexToPath(path, vertex);
            }
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Add TrueType vertex to Path object
     */
    public static void addVertexToPath(Path path, FontVertex vertex) {
        float x = vertex.x;
        float y = vertex.y;
        // 'Q' draws a curve through the control point to x, y. Unknown commands are skipped.
        switch(vertex.command) {
            case 'L':
                path.lineTo(x, y);
                break;
            case 'M':
                path.moveTo(x, y);
                break;
            case 'Q':
                path.quadTo(vertex.controlX, vertex.controlY, x, y);
                break;
            case 'Z':
                path.close();
                break;
            default:
                break;
        }
    }

    /**
     * Draw pen strokes to filter
     * @param penStrokes pen stroke data
     * @param penStrokePainter paint pen stroke to filter
     * @param penStrokeFilter filter of pen stroke (same instance is used for all pen strokes)
     * @param plotter plots each spot in a pen stroke
     */
    public static void paintPenStrokes(List<PenStroke> penStrokes,
            PenStrokePainter penStrokePainter,
            PenSpotFilter penStrokeFilter,
            SpotFilter.Plotter plotter) {
        // If any argument is null, nothing is plotted.
        if (penStrokes != null &&
                penStrokePainter != null &&
                penStrokeFilter != null &&
                plotter != null) {
            for (PenStroke penStroke : penStrokes) {
                // Paint settings are applied per stroke, before that stroke's spots are plotted.
                penStrokePainter.setType(penStroke.type);
                penStrokePainter.setColor(penStroke.color);
                penStrokePainter.setWidth(penStroke.width);
                penStrokePainter.setAlpha(penStroke.alpha);
                for (PenSpot spot : penStroke.spots) {
                    plotter.plot(spot);
                }
                // Reset after each stroke so spots from one stroke are not carried into the next.
                penStrokePainter.reset();
                penStrokeFilter.clear();
            }
        }
    }

    /**
     * Load json from secure data
     * @param encrypted secure data
     * @return JSONArray or null on failure
     */
    public static JSONArray getJson(byte[] encrypted) {
        // Each listed exception is logged and turned into a null return, so callers must check for
        // null.
        JSONArray json = null;
        try {
            json = StrokeUtil.getJson(encrypted);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (InvalidKeyException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (BadPaddingException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return json;
    }
}
