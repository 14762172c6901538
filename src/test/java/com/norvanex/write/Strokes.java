/*
 * Reads a character's .chr asset into FontStroke objects, one per stroke in file order. From these
 * it derives a stroke's centre line, samples it into evenly spaced points, and optionally reverses
 * them. Point lists become either PenStroke objects, which can be graded directly, or
 * single-finger touch gestures dispatched to a view. traceStroke chains centreLine, sample and
 * trace, scaling the 512-unit font box to the pad's current width.
 */
package com.norvanex.write;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norvanex.library.DrawUtil;
import com.norvanex.library.FontPolygon;
import com.norvanex.library.FontStroke;
import com.norvanex.library.FontVertex;
import com.norvanex.library.PenSpot;
import com.norvanex.library.PenStroke;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** Test helper: a character's strokes from its .chr asset, and pen traces along them. */
final class Strokes {
    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private Strokes() {
    }

    static byte[] chr(Context context, String code) throws Exception {
        try (InputStream in = context.getAssets().open("characters/" + code + ".chr")) {
            return in.readAllBytes();
        }
    }

    static List<FontStroke> load(Context context, String code) throws Exception {
        // DrawUtil.getJson turns the asset bytes into a JSON array. Array position becomes stroke
        // index, which the grading tests rely on.
        JSONArray json = DrawUtil.getJson(chr(context, code));
        List<FontStroke> strokes = new ArrayList<FontStroke>();
        for (int i = 0; i < json.length(); i++) {
            strokes.add(FontStroke.fromJSON(json.getJSONObject(i)));
        }
        return strokes;
    }

    /** The centre line of a stroke (512 units), scaled: the midpoints of its two outline sides. */
    static List<float[]> centreLine(FontStroke stroke, float scale) {
        // Only the first polygon of the stroke is used; any further polygons are ignored.
        FontPolygon polygon = stroke.polygons.get(0);
        List<float[]> line = new ArrayList<float[]>();
        int n = polygon.vertices.size();
        // Vertex i is paired with vertex n−1−i, walking both ends inward. For n = 6 the pairs are
        // (0,5), (1,4) and (2,3), giving 3 points; for odd n the middle vertex is left unpaired.
        for (int i = 0; i < n / 2; i++) {
            FontVertex a = polygon.vertices.get(i);
            FontVertex b = polygon.vertices.get(n - 1 - i);
            // Scaling happens after averaging: with a.x = 100, b.x = 120 and scale 0.5, x = 55.
            line.add(new float[] { (a.x + b.x) / 2 * scale, (a.y + b.y) / 2 * scale });
        }
        return line;
    }

    /** Points every step along a line, its end included. */
    static List<float[]> sample(List<float[]> line, float step) {
        List<float[]> points = new ArrayList<float[]>();
        // The line must not be empty. Its first point and each segment end are added as the same
        // array objects, not copies.
        points.add(line.get(0));
        for (int i = 1; i < line.size(); i++) {
            float[] a = line.get(i - 1), b = line.get(i);
            float length = (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
            // The spacing restarts at every vertex. A 12-unit segment with step 5 gives points at
            // 5 and 10, then its end at 12. A zero-length segment adds its end again as a
            // duplicate point.
            for (float d = step; d < length; d += step) {
                points.add(new float[] { a[0] + (b[0] - a[0]) * d / length, a[1] + (b[1] - a[1]) * d / length });
            }
            points.add(b);
        }
        return points;
    }

    static List<float[]> reversed(List<float[]> line) {
        // Only the list is copied, so the caller's order is unchanged, but both lists share the
        // same point arrays.
        List<float[]> copy = new ArrayList<float[]>(line);
        Collections.reverse(copy);
        return copy;
    }

    static PenStroke penStroke(List<float[]> points) {
        // Only x and y are set; every other spot field keeps its default value.
        PenStroke stroke = new PenStroke();
        for (float[] p : points) {
            PenSpot spot = new PenSpot();
            spot.x = p[0];
            spot.y = p[1];
            stroke.spots.add(spot);
        }
        return stroke;
    }

    /** Draws the points on a view as one touch gesture of the given tool. */
    static void trace(View view, List<float[]> points, int toolType) {
        // All events share one down time, so the view sees them as a single gesture.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.size(); i++) {
            // The first point is DOWN, the last is UP and the rest are MOVE. A single point yields
            // only DOWN with no UP, and two points yield DOWN then UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            properties.toolType = toolType;
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = points.get(i)[0];
            coords.y = points.get(i)[1];
            coords.pressure = 1f;
            // Event times advance 10 ms per point after the down time, with one pointer at
            // pressure 1.
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, 1,
                    new MotionEvent.PointerProperties[] { properties },
                    new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            // Each event is recycled right after dispatch, so the view must not keep a reference
            // to it.
            event.recycle();
        }
    }

    /** Traces stroke index of the character on a sketch pad of that width, along its line. */
    static void traceStroke(View pad, List<FontStroke> strokes, int index, boolean backwards) {
        // The scale is pad width / 512, so a 1024-pixel pad gives scale 2, sampled every 4 pixels.
        // A pad not yet laid out has width 0, which collapses every point onto the origin.
        List<float[]> points = sample(centreLine(strokes.get(index), pad.getWidth() / 512f), 4f);
        trace(pad, backwards ? reversed(points) : points, MotionEvent.TOOL_TYPE_FINGER);
    }
}
