/*
 * Checks each listed character's stroke data against the stroke grader. For every code, each font
 * stroke's centre line is sampled into points, made into a pen stroke and graded as stroke i of
 * that character, which must give PASS. The same points in reverse order must grade
 * WRONG_DIRECTION, so shape alone passes and the direction check runs on every stroke.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norvanex.library.FontStroke;
import com.norvanex.library.PenStroke;
import com.norvanex.library.StrokeUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CharacterDataTest {
    /**
     * Codes ending in _tw sit beside their plain forms, so both sets of stroke data go through the
     * same checks.
     */
    private static final String[] CODES = {
        "rat", "ox", "tiger", "rabbit", "dragon", "dragon_tw", "snake", "horse", "horse_tw", "goat",
        "monkey", "rooster", "rooster_tw", "dog", "pig", "pig_tw", "one", "two", "three", "ten",
        "mountain", "water", "sun", "moon"
    };

    /** Every stroke of every character passes traced along its line and fails traced backwards. */
    @Test
    public void everyStrokePassesForwardAndFailsBackwards() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String code : CODES) {
            List<FontStroke> strokes = Strokes.load(context, code);
            for (int i = 0; i < strokes.size(); i++) {
                List<float[]> points = Strokes.sample(Strokes.centreLine(strokes.get(i), 1f), 6f);
                PenStroke forward = StrokeUtil.gradeStroke(strokes, i, Strokes.penStroke(points), 1f);
                assertEquals(code + " stroke " + i, PenStroke.Grade.PASS, forward.grade);
                // Only the order of the points differs from the forward trace, so any other grade
                // here comes from the direction check.
                PenStroke backward = StrokeUtil.gradeStroke(strokes, i,
                        Strokes.penStroke(Strokes.reversed(points)), 1f);
                assertEquals(code + " stroke " + i + " backwards", PenStroke.Grade.WRONG_DIRECTION,
                        backward.grade);
            }
        }
    }
}
