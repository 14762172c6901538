/*
 * Exercises SketchPad's font authoring path on a two-bar cross read from an SVG drawn on a 512
 * unit square. The tests cover scaling the outline to the pad size and moving it in recenter mode.
 * They carry the outline through saved state onto a pad of another size and turn drawn pen strokes
 * into font strokes with animateStrokes. They also save the character and its pen strokes as files
 * and load the character back. Internal state is read through keys of the Bundle returned by
 * onSaveInstanceState.
 */
package com.norvanex.write;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.norvanex.library.FontPolygon;
import com.norvanex.library.FontStroke;
import com.norvanex.library.FontVertex;
import com.norvanex.library.SketchPad;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SketchPadFontTest {
    /** A cross: a horizontal bar, then a vertical one, on the 512 square. */
    private static final String SVG = "<svg width=\"512pt\" height=\"512pt\">\n"
            + "<path d=\"M 100 240\nL 400 240\nL 400 272\nL 100 272\nZ\"/>\n"
            + "<path d=\"M 240 100\nL 272 100\nL 272 400\nL 240 400\nZ\"/>\n</svg>\n";

    /**
     * Flattens x and y of every vertex of every polygon, stroke by stroke, so two sets of strokes
     * can be compared as one array.
     */
    private static float[] coordinates(List<FontStroke> strokes) {
        List<Float> values = new ArrayList<Float>();
        for (FontStroke stroke : strokes) {
            for (FontPolygon polygon : stroke.polygons) {
                for (FontVertex vertex : polygon.vertices) {
                    values.add(vertex.x);
                    values.add(vertex.y);
                }
            }
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T state(SketchPad pad, String key) {
        return (T) ((Bundle) pad.onSaveInstanceState()).getSerializable(key);
    }

    /** Lays the pad out as a square of the given size. */
    private static void layOut(SketchPad pad, int size) {
        pad.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, size, size);
    }

    private static void line(SketchPad pad, float x0, float y0, float x1, float y1) {
        // Samples the segment between the two end points and traces the points as one finger
        // stroke.
        List<float[]> points = Strokes.sample(
                Arrays.asList(new float[] { x0, y0 }, new float[] { x1, y1 }), 4f);
        Strokes.trace(pad, points, MotionEvent.TOOL_TYPE_FINGER);
    }

    @Test
    public void outlineIsMovedRescaledAndGivenToDrawnStrokesOnly() throws Exception {
        SketchPad pad = new SketchPad(RuntimeEnvironment.getApplication());
        layOut(pad, 320);
        pad.loadSvgFromStream(new ByteArrayInputStream(SVG.getBytes("US-ASCII")));
        List<FontPolygon> polygons = state(pad, "field_polygons");

        // A drag before there are font strokes moves the outline.
        pad.setRecenterFontMode();
        // The drag is 10 by 10, so x moves from 62.5, which is 100 × 320/512, to 72.5.
        Strokes.trace(pad, Arrays.asList(new float[] { 50, 50 }, new float[] { 55, 55 }, new float[] { 60, 60 }),
                MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(72.5f, polygons.get(0).vertices.get(0).x, 0.01f);

        // Restored on a pad half as wide again, the outline grows with it.
        SketchPad wider = new SketchPad(RuntimeEnvironment.getApplication());
        // State saved on the 320 pad is laid out at 480. The x becomes 72.5 × 1.5 = 108.75, and y
        // 150 + 10 = 160 becomes 240.
        wider.onRestoreInstanceState(pad.onSaveInstanceState());
        layOut(wider, 480);
        assertEquals(108.75f, polygons.get(0).vertices.get(0).x, 0.01f);
        assertEquals(240f, polygons.get(0).vertices.get(0).y, 0.01f);

        // The bar is traced, then a tap: the tap takes no part of the outline.
        line(wider, 108.75f, 255f, 390f, 255f);
        Strokes.trace(wider, Arrays.asList(new float[] { 400, 450 }, new float[] { 400, 450 }),
                MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(2, wider.getPenStrokes().size());
        wider.animateStrokes();
        // At y 255 the traced line runs along the horizontal bar (240 to 270 on this pad) and
        // across the vertical one (x 240 to 270). So the first pen stroke takes both polygons and
        // the tap takes none.
        List<FontStroke> strokes = state(wider, "field_font_strokes");
        assertEquals(2, strokes.get(0).polygons.size());
        assertEquals(0, strokes.get(1).polygons.size());
    }

    @Test
    public void outlineTracedAnimatedSavedAndLoadedBack() throws Exception {
        SketchPad pad = new SketchPad(RuntimeEnvironment.getApplication());
        layOut(pad, 320);

        pad.loadSvgFromStream(new ByteArrayInputStream(SVG.getBytes("US-ASCII")));
        List<FontPolygon> polygons = state(pad, "field_polygons");
        assertEquals(2, polygons.size());
        // 512 units on a 320 pixel pad.
        assertEquals(62.5f, polygons.get(0).vertices.get(0).x, 0.01f);
        // 100 and 240 scaled by 320/512 give 62.5 and 150.
        assertEquals(150f, polygons.get(0).vertices.get(0).y, 0.01f);

        // Each line runs along the centre of a bar: y 160 lies midway between 150 and 170, and so
        // does x 160.
        line(pad, 62.5f, 160f, 250f, 160f);
        line(pad, 160f, 62.5f, 160f, 250f);
        assertEquals(2, pad.getPenStrokes().size());
        // Before animateStrokes the pad holds pen strokes but no font strokes, so the count is -1.
        assertEquals(-1, pad.getNumFontStrokes());

        // animateStrokes turns the two pen strokes into font strokes, in drawing order, and starts
        // playback. The pen strokes are cleared.
        assertEquals(SketchPad.KaraokeState.PLAYING, pad.animateStrokes());
        assertEquals(2, pad.getNumFontStrokes());
        assertEquals(0, pad.getPenStrokes().size());
        List<FontStroke> strokes = state(pad, "field_font_strokes");
        assertEquals(0, strokes.get(0).polygons.get(0).strokeIndex);
        assertTrue(strokes.get(0).polygons.get(0).vertices.get(0).y < 200);
        assertEquals(1, strokes.get(1).polygons.get(0).strokeIndex);
        // The first stroke's length matches the traced line: 250 − 62.5 = 187.5.
        assertEquals(187.5f, strokes.get(0).totalLength, 1f);
        CharacterActivityTest.waitFor(() -> pad.getKaraokeState() == SketchPad.KaraokeState.NOT_PLAYING);
        assertEquals(SketchPad.KaraokeState.NOT_PLAYING, pad.getKaraokeState());

        // A drag moves the character by the drag's distance.
        pad.setRecenterFontMode();
        Strokes.trace(pad, Arrays.asList(new float[] { 50, 50 }, new float[] { 55, 60 }, new float[] { 60, 70 }),
                MotionEvent.TOOL_TYPE_FINGER);
        // The drag is 10 by 20, giving 62.5 + 10 and 150 + 20.
        assertEquals(72.5f, strokes.get(0).polygons.get(0).vertices.get(0).x, 0.01f);
        assertEquals(170f, strokes.get(0).polygons.get(0).vertices.get(0).y, 0.01f);

        float[] before = coordinates(strokes);
        // Saving writes the .chr file under external storage and must leave the coordinates
        // unchanged.
        String path = pad.saveFont("cross");
        File chr = new File(Environment.getExternalStorageDirectory(), "tordetec/calligraphy/chr/cross.chr");
        assertEquals(chr.getAbsolutePath(), new File(path).getAbsolutePath());
        assertArrayEquals(before, coordinates(strokes), 0.01f);

        SketchPad loaded = new SketchPad(RuntimeEnvironment.getApplication());
        layOut(loaded, 320);
        loaded.loadCharacter(Files.readAllBytes(chr.toPath()));
        assertEquals(2, loaded.getNumFontStrokes());
        assertArrayEquals(before, coordinates(state(loaded, "field_font_strokes")), 0.01f);

        // The new lines are the earlier ones shifted by the drag, 10 right and 20 down, so they
        // lie on the saved outline.
        line(loaded, 72.5f, 180f, 260f, 180f);
        line(loaded, 170f, 82.5f, 170f, 270f);
        assertEquals(2, loaded.getPenStrokes().size());
        loaded.savePenStrokes("cross");
        // savePenStrokes writes one file per pen stroke, named with the character, the stroke
        // index and the grade. Sorting puts stroke 0 first, and both strokes pass.
        String[] files = new File(Environment.getExternalStorageDirectory(), "tordetec/calligraphy/pen").list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0], files[0].startsWith("stroke_test.cross.0.PASS."));
        assertTrue(files[1], files[1].startsWith("stroke_test.cross.1.PASS."));
    }
}
