/*
 * Drives the finish flow of a character end to end under Robolectric. Strokes are traced onto the
 * sketch pad of an open CharacterActivity until it starts CharacterFinishedActivity for a result.
 * The tests then check the extras of that intent, the stats row saved through the content
 * resolver, the unlock of the next character, the stars on the workbook grid, the finished screen
 * built from the parcelled intent, and how CharacterActivity handles each result code sent back.
 * Helpers from CharacterActivityTest, WorkbookActivityTest and Strokes open the activity, wait for
 * it and trace the strokes.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvanex.common.Util;
import com.norvanex.common.Workbook;
import com.norvanex.library.FontStroke;
import com.norvanex.library.PenStroke;
import com.norvanex.library.PenStrokesView;
import com.norvanex.library.SketchPad;
import com.norvanex.library.StatsData;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CharacterFinishTest {
    /** Traces every stroke of the character after the given number of backward tries. */
    private static ShadowActivity.IntentForResult finish(CharacterActivity activity, String code,
            int wrongTries) throws Exception {
        SketchPad pad = CharacterActivityTest.pad(activity);
        List<FontStroke> strokes = Strokes.load(activity, code);
        // Backward tries all go to stroke 0, so they add pen strokes without completing any font
        // stroke before the full forward trace below.
        for (int i = 0; i < wrongTries; i++) {
            Strokes.traceStroke(pad, strokes, 0, true);
        }
        for (int i = 0; i < strokes.size(); i++) {
            Strokes.traceStroke(pad, strokes, i, false);
        }
        // The finished screen is not yet started when the last trace returns, so the helper polls
        // until a started-for-result intent is queued and then takes it.
        CharacterActivityTest.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Reads the stats row stored under "default", "zodiac" and the code. Exactly one row must
     * exist, and its "data" column holds the StatsData as JSON.
     */
    private static StatsData stats(String code) throws Exception {
        Cursor cursor = Util.getStatsEntry(RuntimeEnvironment.getApplication().getContentResolver(),
                "default", "zodiac", code);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        StatsData stats = StatsData.fromJSON(new JSONObject(cursor.getString(cursor.getColumnIndex("data"))));
        cursor.close();
        return stats;
    }

    @Test
    public void finishingSavesTheScoreAndUnlocksTheNext() throws Exception {
        // With zh-CN saved, the zodiac list is the simplified one, in which the ox follows the
        // rat.
        WorkbookActivityTest.saveLanguage("zh-CN");
        MonkeyWriteApplication app = (MonkeyWriteApplication) RuntimeEnvironment.getApplication();
        CharacterActivity activity = CharacterActivityTest.open("rat");
        ShadowActivity.IntentForResult started = finish(activity, "rat", 0);
        assertEquals(R.id.dialog_character_finished, started.requestCode);
        assertEquals(CharacterFinishedActivity.class.getName(), started.intent.getComponent().getClassName());
        Intent intent = started.intent;
        // Stroke numbers were shown, so two stars and the third one disabled.
        assertEquals(2, intent.getIntExtra("score", -1));
        assertTrue(intent.getBooleanExtra("disable_third_star", false));
        assertFalse(intent.getBooleanExtra("is_last_character", true));
        assertEquals("rat", intent.getStringExtra("meaning"));

        StatsData stats = stats("rat");
        assertEquals(1, stats.countCompleted);
        assertEquals(1, stats.countGuided);
        assertEquals(2.0, stats.bestScore.score, 0);
        // With no backward tries, the pen strokes equal the rat's font strokes, 13 of them.
        assertEquals(13, stats.bestScore.numPenStrokes);
        assertFalse(app.getCharacter("zodiac/ox").locked);

        // Back on the grid: two stars for the rat, the ox open.
        WorkbookActivity workbook = Robolectric.buildActivity(WorkbookActivity.class,
                new Intent(app, WorkbookActivity.class).setData(intent.getData())).setup().get();
        CharacterActivityTest.idle();
        GridView grid = workbook.findViewById(R.id.characters_grid);
        // The rat is the first cell. Cell 1, the ox, is enabled because the rat now has a score;
        // cell 2, the tiger, stays locked because the ox has none.
        View rat = grid.getChildAt(0);
        assertEquals(R.drawable.star, shadowOf(((ImageView) rat.findViewById(R.id.star2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_dark, shadowOf(((ImageView) rat.findViewById(R.id.star3)).getDrawable()).getCreatedFromResId());
        assertTrue(grid.getAdapter().isEnabled(1));
        assertFalse(grid.getAdapter().isEnabled(2));

        // Scores come back from the stats after a restart.
        app.clearProviders();
        // After clearProviders, the cached score is reset to -1, so the next getCharacters call
        // must restore 2 from the stats row.
        app.getCharacter("zodiac/rat").score = -1;
        app.getCharacters(Workbook.getAuthority("zodiac"));
        assertEquals(2.0, app.getCharacter("zodiac/rat").score, 0);
    }

    @Test
    public void aLowerScoreKeepsTheBestAndResultsRestartOrGoOn() throws Exception {
        CharacterActivity activity = CharacterActivityTest.open("ox");
        CheckBox numbers = activity.findViewById(R.id.stroke_numbers_checkbox);
        // The click turns stroke numbers off, which is why this finish earns three stars with the
        // third one enabled.
        numbers.performClick();
        Intent first = finish(activity, "ox", 0).intent;
        assertEquals(3, first.getIntExtra("score", -1));
        assertFalse(first.getBooleanExtra("disable_third_star", true));

        // Restart (result 2): the same character, cleared.
        activity.onActivityResult(R.id.dialog_character_finished, 2, null);
        assertEquals(0, CharacterActivityTest.pad(activity).getPenStrokes().size());
        assertFalse(numbers.isChecked());
        // Two backward tries on stroke 0 before the full trace cost one star, giving a score of 2.
        Intent second = finish(activity, "ox", 2).intent;
        assertEquals(2, second.getIntExtra("score", -1));
        StatsData stats = stats("ox");
        // Both finishes are counted and neither was guided. The best score stays the first run's
        // 3.0 with its 4 pen strokes, not this run's lower score.
        assertEquals(2, stats.countCompleted);
        assertEquals(0, stats.countGuided);
        assertEquals(3.0, stats.bestScore.score, 0);
        assertEquals(4, stats.bestScore.numPenStrokes);

        // Explanation (result 1): again without stroke numbers.
        numbers.setChecked(true);
        // Result 1 must clear the stroke numbers box even when it was checked.
        activity.onActivityResult(R.id.dialog_character_finished, 1, null);
        assertFalse(numbers.isChecked());

        // Next (result 3): the tiger in the same screen.
        activity.onActivityResult(R.id.dialog_character_finished, 3, null);
        CharacterActivityTest.idle();
        // Result 3 loads the next character, the tiger with 8 font strokes, into this same
        // activity, which stays open.
        assertEquals("tiger", ((TextView) activity.findViewById(R.id.meaning)).getText().toString());
        assertEquals(8, CharacterActivityTest.pad(activity).getNumFontStrokes());
        assertFalse(activity.isFinishing());

        // Done on the last character (result 3) goes back to the workbook.
        CharacterActivity last = CharacterActivityTest.open("pig");
        // The pig has no next character, so result 3 starts WorkbookActivity on the zodiac
        // workbook path instead.
        last.onActivityResult(R.id.dialog_character_finished, 3, null);
        Intent back = shadowOf(last).getNextStartedActivity();
        assertEquals(WorkbookActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("/workbooks/zodiac", back.getData().getPath());
        // Result 0 finishes the activity.
        last.onActivityResult(R.id.dialog_character_finished, 0, null);
        assertTrue(last.isFinishing());
    }

    @Test
    public void finishedScreenShowsStarsAndStrokesAndAnswers() throws Exception {
        CharacterActivity character = CharacterActivityTest.open("ox");
        Intent intent = finish(character, "ox", 0).intent;
        // The intent travels as a parcel, as between two activities.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The received pen strokes come out of the parcel. Their count, the spot count of the last
        // stroke and the x of its spot 5 must match what was sent.
        List<?> strokes = (List<?>) received.getSerializableExtra("pen_strokes");
        assertEquals(4, strokes.size());
        PenStroke sent = ((List<PenStroke>) intent.getSerializableExtra("pen_strokes")).get(3);
        PenStroke got = (PenStroke) strokes.get(3);
        assertEquals(sent.spots.size(), got.spots.size());
        assertEquals(sent.spots.get(5).x, got.spots.get(5).x, 0f);

        // Built from the received intent, so the screen sees only what came through the parcel.
        CharacterFinishedActivity finished = Robolectric.buildActivity(CharacterFinishedActivity.class,
                received).setup().get();
        assertEquals(finished.getString(R.string.two_stars_feedback),
                ((TextView) finished.findViewById(R.id.title)).getText().toString());
        assertEquals("Meaning: ox",
                ((TextView) finished.findViewById(R.id.character_meaning)).getText().toString());
        // Score 2 gives two filled stars and an empty third. The disabled mark and its explanation
        // show because stroke numbers were on for this finish.
        int[] stars = { R.drawable.star, R.drawable.star, R.drawable.star_empty };
        int[] ids = { R.id.star1, R.id.star2, R.id.star3 };
        for (int i = 0; i < 3; i++) {
            ImageView star = finished.findViewById(ids[i]);
            assertEquals(stars[i], shadowOf(star.getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, finished.findViewById(R.id.star3_disabled).getVisibility());
        assertEquals(View.VISIBLE, finished.findViewById(R.id.star3_disabled_explanation).getVisibility());
        TextView next = finished.findViewById(R.id.next_button);
        assertEquals("Next", next.getText().toString());
        ViewGroup container = finished.findViewById(R.id.pen_strokes_container);
        assertTrue(container.getChildAt(0) instanceof PenStrokesView);
        // The strokes view takes its width from the sketch_pad_width extra.
        assertEquals(intent.getIntExtra("sketch_pad_width", 0), container.getChildAt(0).getLayoutParams().width);
        // Restart and Next are on the screen when it opens.
        CharacterActivityTest.idle();
        // Each button must have a height, and its bottom edge must lie within the decor view's
        // height, so both are on screen without scrolling.
        for (int id : new int[] { R.id.clear_button, R.id.next_button }) {
            View button = finished.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getHeight() > 0);
            assertTrue(at[1] + button.getHeight() <= finished.getWindow().getDecorView().getHeight());
        }

        next.performClick();
        assertEquals(3, shadowOf(finished).getResultCode());
        assertTrue(finished.isFinishing());

        // A fresh activity is built for each button, since the one above is already finishing.
        CharacterFinishedActivity restart = Robolectric.buildActivity(CharacterFinishedActivity.class,
                received).setup().get();
        restart.findViewById(R.id.clear_button).performClick();
        assertEquals(2, shadowOf(restart).getResultCode());
        CharacterFinishedActivity explained = Robolectric.buildActivity(CharacterFinishedActivity.class,
                received).setup().get();
        explained.findViewById(R.id.star3_disabled_explanation).performClick();
        assertEquals(1, shadowOf(explained).getResultCode());

        // Changing received after the earlier builds affects only this last screen. On the last
        // character with score 0, the button is labelled Done but hidden, and the title shows the
        // zero-stars text.
        received.putExtra("is_last_character", true).putExtra("score", 0);
        CharacterFinishedActivity lastZero = Robolectric.buildActivity(CharacterFinishedActivity.class,
                received).setup().get();
        assertEquals("Done", ((TextView) lastZero.findViewById(R.id.next_button)).getText().toString());
        assertEquals(View.GONE, lastZero.findViewById(R.id.next_button).getVisibility());
        assertEquals(finished.getString(R.string.zero_stars_feedback),
                ((TextView) lastZero.findViewById(R.id.title)).getText().toString());
    }
}
