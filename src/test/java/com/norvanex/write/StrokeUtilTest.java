/*
 * Tests StrokeUtil against real character data loaded through the Strokes helper: stroke grading,
 * a gzip round trip and the star score. Pen traces are built from a stroke's centre line at scale
 * 1, sampled every 5 units, and graded against one stroke index. Each grading case shows one
 * outcome: pass, reversed direction, partial or no coverage, overshoot, wrong stroke order, and an
 * angle that lies near plus or minus pi.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvanex.library.FontStroke;
import com.norvanex.library.FontVertex;
import com.norvanex.library.PenStroke;
import com.norvanex.library.StrokeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrokeUtilTest {
    static int score(int tries, int strokes, boolean guided) {
        return StrokeUtil.computeScore(tries, strokes, guided);
    }

    private static PenStroke grade(List<FontStroke> strokes, int index, List<float[]> points) {
        return StrokeUtil.gradeStroke(strokes, index, Strokes.penStroke(points), 1f);
    }

    @Test
    public void gradingRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<FontStroke> ox = Strokes.load(context, "ox");
        // The first stroke's centre line is sampled at 5-unit spacing; this list is the reference
        // trace for the cases that follow.
        List<float[]> first = Strokes.sample(Strokes.centreLine(ox.get(0), 1f), 5f);

        assertEquals(PenStroke.Grade.PASS, grade(ox, 0, first).grade);
        // Reversing keeps exactly the same points, so only the direction of travel differs from
        // the passing trace.
        assertEquals(PenStroke.Grade.WRONG_DIRECTION, grade(ox, 0, Strokes.reversed(first)).grade);

        // Half of the stroke does not cover enough of it.
        PenStroke half = grade(ox, 0, first.subList(0, first.size() / 2));
        assertEquals(PenStroke.Grade.NOT_ENOUGH_COVERAGE, half.grade);
        // Coverage strictly between 0 and the minimum shows that the half trace does touch the
        // stroke but falls short of the pass threshold.
        assertTrue(half.coverage > 0 && half.coverage < StrokeUtil.GRADING_MINIMUM_COVERAGE);

        // Far from every stroke: no coverage at all.
        List<float[]> away = new ArrayList<float[]>();
        // Twenty points at x = 500, y = 0 to 95, form a vertical line well to the right of the
        // stroke.
        for (int y = 0; y < 100; y += 5) {
            away.add(new float[] { 500, y });
        }
        PenStroke none = grade(ox, 0, away);
        assertEquals(PenStroke.Grade.NOT_ENOUGH_COVERAGE, none.grade);
        assertEquals(0f, none.coverage, 0f);

        // The whole stroke, then as far again past its end.
        List<float[]> line = Strokes.centreLine(ox.get(0), 1f);
        // The added point lies at b + 6(b − a), continuing the last segment's direction. For
        // example, a 10-unit last segment adds a point 60 units beyond b, and resampling at 5
        // units fills that stretch with pen points.
        float[] a = line.get(line.size() - 2), b = line.get(line.size() - 1);
        List<float[]> longer = new ArrayList<float[]>(line);
        longer.add(new float[] { b[0] + (b[0] - a[0]) * 6, b[1] + (b[1] - a[1]) * 6 });
        PenStroke tooLong = grade(ox, 0, Strokes.sample(longer, 5f));
        assertEquals(PenStroke.Grade.TOO_LONG, tooLong.grade);
        assertTrue(tooLong.excess > StrokeUtil.GRADING_MAXIMUM_EXCESS);

        // A later stroke drawn first.
        List<float[]> third = Strokes.sample(Strokes.centreLine(ox.get(2), 1f), 5f);
        // The third stroke's trace fails against index 0 but passes against index 2, so the
        // failure comes from the stroke order and not from its shape.
        assertEquals(PenStroke.Grade.WRONG_STROKE, grade(ox, 0, third).grade);
        assertEquals(PenStroke.Grade.PASS, grade(ox, 2, third).grade);

        // "one" mirrored runs leftward, rising a little along most of its length. A pen line that
        // falls a little as it goes left has angles just under pi, the stroke's just over -pi.
        List<FontStroke> leftward = Strokes.load(context, "one");
        // Mirroring across the 512-unit box maps x = 100 to 412. The vertices are changed in
        // place, which affects only this freshly loaded copy.
        for (FontVertex vertex : leftward.get(0).polygons.get(0).vertices) {
            vertex.x = 512 - vertex.x;
        }
        // The line runs from (451, 240) to (52, 252): dx = −399, dy = +12. atan2(12, −399) ≈ 3.11,
        // just under pi ≈ 3.14, so a pass here means angles on opposite sides of ±pi are compared
        // as near each other.
        List<float[]> falling = Strokes.sample(Arrays.asList(new float[] { 451, 240 }, new float[] { 52, 252 }), 5f);
        assertEquals(PenStroke.Grade.PASS, grade(leftward, 0, falling).grade);
    }

    @Test
    public void strokeDataKeepsCharactersSplitBetweenReads() throws Exception {
        StringBuilder text = new StringBuilder("[");
        // The array holds 2001 quoted copies of one character. Each copy encodes to three UTF-8
        // bytes, about 12,000 bytes in all, so a read boundary can fall inside a character.
        for (int i = 0; i < 2000; i++) {
            text.append("\"\u6c34\",");
        }
        String json = text.append("\"\u6c34\"]").toString();
        // The bytes are decoded as UTF-8 only once, after decompression. A character split between
        // reads and decoded piecemeal would break the equality.
        assertEquals(json, new String(StrokeUtil.gzipDecompress(StrokeUtil.gzipCompress(json)), "UTF-8"));
    }

    @Test
    public void scoreRule() {
        // With 4 strokes: 4 tries give 3 stars, or 2 if guided; 6 tries give 2; 7 or 8 give 1; 9
        // give 0. Fewer tries than strokes (3) gives 0, and so do zero tries with zero strokes.
        assertEquals(3, score(4, 4, false));
        assertEquals(2, score(4, 4, true));
        assertEquals(2, score(6, 4, false));
        assertEquals(1, score(7, 4, false));
        assertEquals(1, score(8, 4, false));
        assertEquals(0, score(9, 4, false));
        assertEquals(0, score(3, 4, false));
        assertEquals(0, score(0, 0, false));
    }
}
