/*
 * Robolectric tests for WorkbookActivity, opened with an http URI whose path names a workbook.
 * Helpers store the language preference and best scores before the activity opens, so it finds
 * them during setup. The tests cover the grid's character codes for a language, lock state,
 * thumbnails, clicks and the back button; the language dialog on a first visit; the dialog for an
 * unknown workbook; and the score card built from saved stars.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvanex.library.CharacterScore;
import com.norvanex.library.StatsData;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkbookActivityTest {
    /**
     * The order matches grid positions 0 to 11 for the zh-CN language, as the first test asserts.
     */
    static final String[] ZODIAC_CN = { "rat", "ox", "tiger", "rabbit", "dragon", "snake", "horse",
            "goat", "monkey", "rooster", "dog", "pig" };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void saveLanguage(String language) {
        // commit() writes synchronously, so the value is stored before the activity that reads it
        // is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", 0).edit()
                .putString("language", language).commit();
    }

    /** Stores a best score for a character through the stats provider, as a finish does. */
    static void saveScore(String workbook, String code, int score) throws Exception {
        // The record holds one completion and a best score, serialized as JSON into the "data"
        // column for user "default", workbook and character code.
        CharacterScore best = new CharacterScore();
        best.score = score;
        best.timestamp = new Date();
        StatsData stats = new StatsData();
        stats.countCompleted = 1;
        stats.bestScore = best;
        ContentValues values = new ContentValues();
        values.put("user", "default");
        values.put("workbook", workbook);
        values.put("characterCode", code);
        values.put("data", stats.toJSON().toString());
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(StatsProvider.Stats.CONTENT_URI, values);
    }

    private static WorkbookActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkbookActivity.class);
        intent.setData(Uri.parse("http://www.example.com" + path));
        // setup() runs the activity through resume. idle() then runs the work it posted, so the
        // grid and any dialogs exist before the test looks at them.
        WorkbookActivity activity = Robolectric.buildActivity(WorkbookActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static View cell(GridView grid, int position) {
        // getChildAt indexes only the visible children, hence the offset by the first visible
        // position. A scrolled-off position returns null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    @Test
    public void gridShowsCharactersLocksAndThumbnails() throws Exception {
        // Saving a language first means no language dialog appears, which is what the assertNull
        // below checks; the first-visit test shows the dialog when none is saved.
        saveLanguage("zh-CN");
        WorkbookActivity activity = open("/workbooks/zodiac");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Chinese Zodiac", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        GridView grid = activity.findViewById(R.id.characters_grid);
        assertEquals(12, grid.getCount());
        for (int i = 0; i < 12; i++) {
            assertEquals("zodiac/" + ZODIAC_CN[i], grid.getItemAtPosition(i));
        }
        View first = cell(grid, 0);
        View second = cell(grid, 1);
        // The first cell is unlocked, with its overlay INVISIBLE and its lock icon GONE; the
        // second is locked. The adapter's isEnabled agrees with that.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.locked_overlay).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.lock_icon).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.locked_overlay).getVisibility());
        assertTrue(grid.getAdapter().isEnabled(0));
        assertFalse(grid.getAdapter().isEnabled(1));
        // With no saved scores, the score card stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.score_card).getVisibility());

        ImageView thumbnail = first.findViewById(R.id.character);
        // The thumbnail appears later than setup, so the test polls until it is visible before
        // checking its drawable.
        CharacterActivityTest.waitFor(() -> thumbnail.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());

        // Only unlocked characters open.
        grid.performItemClick(second, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        grid.performItemClick(first, 0, 0);
        assertEquals("/workbooks/zodiac/rat", shadowOf(activity).getNextStartedActivity().getData().getPath());

        // Back starts BookshelfActivity explicitly.
        activity.findViewById(R.id.back_button).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookshelfActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void firstVisitAsksForTheLanguageAndReloads() throws Exception {
        // No language is saved here, so opening shows the language chooser.
        WorkbookActivity activity = open("/workbooks/zodiac");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.choose_language),
                shadowOf(dialog).getTitle().toString());
        // Choosing item 1 stores zh-TW. The grid reloads later with "_tw" codes, so the test waits
        // until position 4 changes before asserting.
        shadowOf(dialog).clickOnItem(1);
        GridView grid = activity.findViewById(R.id.characters_grid);
        CharacterActivityTest.waitFor(() -> "zodiac/dragon_tw".equals(grid.getItemAtPosition(4)));
        assertEquals("zh-TW", activity.getSharedPreferences("settings.xml", 0).getString("language", null));
        assertEquals("zodiac/dragon_tw", grid.getItemAtPosition(4));
        assertEquals(12, grid.getCount());
        assertEquals(activity.getString(R.string.language_saved_first_time), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownWorkbookIsNotFoundAndOkCloses() {
        WorkbookActivity activity = open("/workbooks/nosuch");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.workbook_not_found), shadowOf(dialog).getTitle().toString());
        // The neutral button closes the dialog; idle() lets that run before isFinishing is
        // checked.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scoreCardShowsWhenEveryCharacterHasAStar() throws Exception {
        saveLanguage("zh-CN");
        for (int i = 0; i < ZODIAC_CN.length; i++) {
            // Indices 0–5 get 3 stars, 6–8 get 2 and 9–11 get 1, so the counts are 6, 3 and 3. The
            // average is 27/12 = 2.25, shown as 2.3.
            saveScore("zodiac", ZODIAC_CN[i], i < 6 ? 3 : (i < 9 ? 2 : 1));
        }
        WorkbookActivity activity = open("/workbooks/zodiac");
        View card = activity.findViewById(R.id.score_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Average: 2.3 stars",
                ((TextView) activity.findViewById(R.id.score_card_title)).getText().toString());
        View three = card.findViewById(R.id.score_card_star3);
        View two = card.findViewById(R.id.score_card_star2);
        View one = card.findViewById(R.id.score_card_star1);
        assertEquals("6", ((TextView) three.findViewById(R.id.score_count)).getText().toString());
        assertEquals("3", ((TextView) two.findViewById(R.id.score_count)).getText().toString());
        assertEquals("3", ((TextView) one.findViewById(R.id.score_count)).getText().toString());
        // The bar for 6 characters is 96 and the bar for 3 is 48, twice as long for twice the
        // count.
        assertEquals(96, ((ProgressBar) three.findViewById(R.id.score_bar)).getProgress());
        assertEquals(48, ((ProgressBar) one.findViewById(R.id.score_bar)).getProgress());
        // Each row shows only as many star icons as its level: star3 is hidden in the two-star
        // row, star2 in the one-star row, and star3 is shown in the three-star row.
        assertEquals(View.GONE, two.findViewById(R.id.star3).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.star2).getVisibility());
        assertEquals(View.VISIBLE, three.findViewById(R.id.star3).getVisibility());
    }
}
