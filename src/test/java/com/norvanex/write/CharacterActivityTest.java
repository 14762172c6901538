/*
 * Robolectric tests of the character tracing screen for zodiac characters. They cover stroke
 * grading, stylus-only input, the info pane, pronunciation sounds, pen settings, state restoration
 * and an unknown character. The static helpers are also used by other tests. intent builds a
 * launch intent whose last path segment names the character, open starts the activity and drains
 * the main looper, and waitFor polls a condition while draining the looper, for work done on other
 * threads or by animations. Strokes loads a character's font strokes and turns them into touch
 * traces fed to the SketchPad. Choices checked here are stored in the settings.xml preferences and
 * read again by the next activity opened.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvanex.library.FontStroke;
import com.norvanex.library.SketchPad;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CharacterActivityTest {
    /**
     * Runs only the main-looper tasks that are already due; delayed ones wait for a later call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent intent(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CharacterActivity.class);
        // The character code is the last path segment, after the workbook name.
        intent.setData(Uri.parse("http://www.example.com/workbooks/zodiac/" + code));
        return intent;
    }

    static CharacterActivity open(String code) {
        CharacterActivity activity = Robolectric.buildActivity(CharacterActivity.class, intent(code))
                .setup().get();
        idle();
        return activity;
    }

    static SketchPad pad(CharacterActivity activity) {
        return activity.findViewById(R.id.sketch_pad);
    }

    static String feedback(CharacterActivity activity) {
        return ((TextView) activity.findViewById(R.id.pen_stroke_feedback)).getText().toString();
    }

    static int monkey(CharacterActivity activity) {
        ImageView monkey = activity.findViewById(R.id.monkey);
        // Compares drawables by the resource they were created from, since each lookup makes a new
        // Drawable instance.
        return shadowOf(monkey.getDrawable()).getCreatedFromResId();
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, so a field inherited
     * from a superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 20 ms, about four seconds. The loop returns silently when time
        // runs out, which is why callers assert the condition again afterwards.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void tracingGradesEachStroke() throws Exception {
        CharacterActivity activity = open("ox");
        SketchPad pad = pad(activity);
        List<FontStroke> ox = Strokes.load(activity, "ox");
        // The pad must be laid out, because traces are scaled by its width over 512.
        assertTrue(pad.getWidth() > 0);
        assertEquals(4, pad.getNumFontStrokes());

        // The last argument traces the stroke backwards, as the wrong-direction case below shows.
        Strokes.traceStroke(pad, ox, 0, false);
        assertEquals(activity.getString(R.string.grade_msg_pass), feedback(activity));
        assertEquals(R.drawable.happy_monkey, monkey(activity));
        assertEquals(1, pad.getPenStrokes().size());

        // Stroke 2 out of order is graded wrong and is not kept, so the count stays 1.
        Strokes.traceStroke(pad, ox, 2, false);
        assertEquals(activity.getString(R.string.grade_msg_wrong_stroke), feedback(activity));
        assertEquals(R.drawable.sad_monkey, monkey(activity));
        assertEquals(1, pad.getPenStrokes().size());

        // Three points near the top-left corner miss the expected stroke entirely, which gives
        // zero coverage.
        Strokes.trace(pad, Arrays.asList(new float[] { 5, 5 }, new float[] { 15, 25 }, new float[] { 25, 45 }),
                MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(activity.getString(R.string.grade_msg_zero_coverage), feedback(activity));

        // Only the first two centre-line points, sampled every 4 pixels, cover too little of
        // stroke 1.
        List<float[]> second = Strokes.centreLine(ox.get(1), pad.getWidth() / 512f);
        Strokes.trace(pad, Strokes.sample(second.subList(0, 2), 4f), MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(activity.getString(R.string.grade_msg_not_enough_coverage), feedback(activity));
        float[] end = second.get(second.size() - 1);
        List<float[]> longer = new java.util.ArrayList<float[]>(second);
        // Running 150 pixels right and 30 down past the stroke's end is graded too long.
        longer.add(new float[] { end[0] + 150, end[1] + 30 });
        Strokes.trace(pad, Strokes.sample(longer, 4f), MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(activity.getString(R.string.grade_msg_too_long), feedback(activity));
        // None of the failed tries added a stroke.
        assertEquals(1, pad.getPenStrokes().size());

        Strokes.traceStroke(pad, ox, 1, true);
        assertEquals(activity.getString(R.string.grade_msg_wrong_direction), feedback(activity));
        assertEquals(1, pad.getPenStrokes().size());
        // The right stroke is replayed, and the replay ends by itself.
        assertEquals(SketchPad.KaraokeState.PLAYING, pad.getKaraokeState());
        // The replay runs on animation time, so the test polls rather than checking at once.
        waitFor(() -> pad.getKaraokeState() == SketchPad.KaraokeState.NOT_PLAYING);
        assertEquals(SketchPad.KaraokeState.NOT_PLAYING, pad.getKaraokeState());

        // Stroke-by-stroke replay asked for twice runs one animation, which is still once it ends.
        pad.setKaraokeMode(SketchPad.KaraokeMode.STROKE_BY_STROKE);
        pad.setKaraokeMode(SketchPad.KaraokeMode.STROKE_BY_STROKE);
        waitFor(() -> pad.getKaraokeState() == SketchPad.KaraokeState.NOT_PLAYING);
        // The stroke time is sampled after the replay stops. Unchanged after 300 ms, it shows no
        // second animation is still advancing it.
        Object time = field(pad, "mKaraokeStrokeTime");
        Thread.sleep(300);
        assertEquals(time, field(pad, "mKaraokeStrokeTime"));
    }

    @Test
    public void strokeNumbersChoiceIsSavedAndUsedNext() {
        CharacterActivity activity = open("ox");
        CheckBox numbers = activity.findViewById(R.id.stroke_numbers_checkbox);
        assertTrue(numbers.isChecked());
        numbers.performClick();
        assertFalse(numbers.isChecked());
        // Unchecking the box stores 1 under stroke_numbers_mode.
        assertEquals(1, activity.getSharedPreferences("settings.xml", 0).getInt("stroke_numbers_mode", 0));
        // A newly opened character reads that choice and starts unchecked.
        CheckBox next = open("tiger").findViewById(R.id.stroke_numbers_checkbox);
        assertFalse(next.isChecked());
    }

    @Test
    public void aStylusTurnsFingerInputOff() throws Exception {
        CharacterActivity activity = open("ox");
        SketchPad pad = pad(activity);
        int size = pad.getWidth();
        List<FontStroke> ox = Strokes.load(activity, "ox");
        List<float[]> first = Strokes.sample(Strokes.centreLine(ox.get(0), pad.getWidth() / 512f), 4f);
        // A stylus stroke is accepted and switches accept_touch_events off, which shows the
        // crossbar and the pen-mode button.
        Strokes.trace(pad, first, MotionEvent.TOOL_TYPE_STYLUS);
        SharedPreferences settings = activity.getSharedPreferences("settings.xml", 0);
        assertFalse(settings.getBoolean("accept_touch_events", true));
        assertEquals(1, pad.getPenStrokes().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.touch_crossbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pen_mode).getVisibility());
        // Laid out again in pen-only mode, the bar stays one line and the pad keeps its size.
        idle();
        // The pad keeps its square size after the new layout, and a new activity opened in this
        // mode gets the same width.
        assertEquals(size, pad.getWidth());
        assertEquals(size, pad.getHeight());
        assertEquals(size, pad(open("tiger")).getWidth());

        // In pen-only mode a finger trace of the correct next stroke is ignored.
        Strokes.traceStroke(pad, ox, 1, false);
        assertEquals(1, pad.getPenStrokes().size());

        // The pen-mode button turns finger input back on, hides the crossbar, and lets the same
        // trace count.
        activity.findViewById(R.id.pen_mode).performClick();
        assertTrue(settings.getBoolean("accept_touch_events", false));
        assertEquals(View.GONE, activity.findViewById(R.id.touch_crossbar).getVisibility());
        Strokes.traceStroke(pad, ox, 1, false);
        assertEquals(2, pad.getPenStrokes().size());
    }

    @Test
    public void infoPaneShowsPronunciationMeaningAndYears() {
        CharacterActivity activity = open("ox");
        ViewGroup pane = activity.findViewById(R.id.main_pane);
        activity.findViewById(R.id.info_button).performClick();
        // The info button swaps the main pane's two children and trades the info button for the
        // close icon.
        assertEquals(View.GONE, pane.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, pane.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close_icon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.info_button).getVisibility());
        assertEquals("niú", ((TextView) activity.findViewById(R.id.pronunciation)).getText().toString());
        assertEquals("ox", ((TextView) activity.findViewById(R.id.meaning)).getText().toString());
        // The description is compared with the generator's output for index 1, not with fixed
        // text.
        assertEquals(CharacterData.generateZodiacDescription(activity, 1),
                ((TextView) activity.findViewById(R.id.description)).getText().toString());

        // Back closes the info pane instead of finishing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, pane.getChildAt(0).getVisibility());
        assertEquals(View.GONE, pane.getChildAt(1).getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.info_button).performClick();
        activity.findViewById(R.id.close_icon).performClick();
        assertEquals(View.VISIBLE, pane.getChildAt(0).getVisibility());
    }

    @Test
    public void soundButtonPlaysAndSoundOffSilencesTheDelayedPronunciation() throws Exception {
        CharacterActivity activity = open("ox");
        // Reads the sound controller's maps by reflection. Sound ids appear once loading completes
        // in the background, and stream ids appear when a sound plays.
        Object sounds = field(activity, "mSoundController");
        Map<?, ?> loaded = (Map<?, ?>) field(sounds, "mSoundIds");
        Map<?, ?> played = (Map<?, ?>) field(sounds, "mStreamIds");
        waitFor(() -> loaded.containsKey("zodiac/ox"));
        // Nothing plays before the sound button is pressed.
        assertTrue(played.isEmpty());
        activity.onSoundButtonClicked(null);
        assertTrue(played.containsKey("zodiac/ox"));

        played.clear();
        activity.getSharedPreferences("settings.xml", 0).edit().putBoolean("sound_enabled", false).commit();
        // This result for the finished dialog leads to a delayed pronunciation. With sound off,
        // nothing has played 500 ms later; with sound on, the play arrives through waitFor.
        activity.onActivityResult(R.id.dialog_character_finished, 2, null);
        Thread.sleep(500);
        assertTrue(played.isEmpty());
        activity.getSharedPreferences("settings.xml", 0).edit().putBoolean("sound_enabled", true).commit();
        activity.onActivityResult(R.id.dialog_character_finished, 2, null);
        waitFor(() -> !played.isEmpty());
        assertTrue(played.containsKey("zodiac/ox"));
    }

    @Test
    public void penSettingsAreChosenSavedAndUsedNext() {
        CharacterActivity activity = open("ox");
        SketchPad pad = pad(activity);
        activity.showPenSettings(null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup samples = dialog.findViewById(R.id.pen_type_samples);
        // Four pen type samples are shown, and the current type has the chosen background.
        assertEquals(4, samples.getChildCount());
        assertEquals(R.drawable.pen_sample_chosen,
                shadowOf(samples.getChildAt(pad.getPenType()).getBackground()).getCreatedFromResId());

        // Choosing sample 1 sets the pen type and moves the chosen background from sample 0 to
        // sample 1.
        samples.getChildAt(1).performClick();
        assertEquals(1, pad.getPenType());
        assertEquals(R.drawable.pen_sample_chosen,
                shadowOf(samples.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.pen_sample_background,
                shadowOf(samples.getChildAt(0).getBackground()).getCreatedFromResId());

        View palette = dialog.findViewById(R.id.pen_palette);
        // The palette is laid out at 400 by 80 so a touch at x 150 lands on a colour. Only the RGB
        // bits are compared, because alpha is set by the ink bar.
        palette.layout(0, 0, 400, 80);
        long now = SystemClock.uptimeMillis();
        palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 10, 0));
        int red = activity.getResources().getColor(R.color.pen_palette_red);
        assertEquals(red & 0xffffff, pad.getPenColor() & 0xffffff);

        // The preview survives being collapsed to no width.
        View preview = dialog.findViewById(R.id.pen_preview);
        preview.layout(0, 0, 200, 40);
        // Laying the preview out again at zero width must not throw.
        preview.layout(0, 0, 0, 40);

        SeekBar width = dialog.findViewById(R.id.pen_width_seekbar);
        // Width progress 10 gives a pen width of 14.
        shadowOf(width).getOnSeekBarChangeListener().onProgressChanged(width, 10, true);
        assertEquals(14, (int) pad.getPenWidth());
        // The ink bar runs from alpha 32 to 255.
        assertEquals(223, ((SeekBar) dialog.findViewById(R.id.pen_alpha_seekbar)).getMax());

        dialog.findViewById(R.id.done_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        SharedPreferences settings = activity.getSharedPreferences("settings.xml", 0);
        // The choices are stored when the dialog is closed with done.
        assertEquals(1, settings.getInt("pen_type", -1));
        assertEquals(14, settings.getInt("pen_width", -1));

        // A newly opened character reads back the type, width and colour.
        SketchPad next = pad(open("tiger"));
        assertEquals(1, next.getPenType());
        assertEquals(14, (int) next.getPenWidth());
        assertEquals(red & 0xffffff, next.getPenColor() & 0xffffff);
    }

    @Test
    public void recreationKeepsStrokesAndTries() throws Exception {
        // The controller is kept so the lifecycle can be driven by hand.
        ActivityController<CharacterActivity> controller =
                Robolectric.buildActivity(CharacterActivity.class, intent("ox")).setup();
        idle();
        CharacterActivity activity = controller.get();
        List<FontStroke> ox = Strokes.load(activity, "ox");
        Strokes.traceStroke(pad(activity), ox, 0, false);
        // The reversed try fails, so only one stroke is kept across the two tries.
        Strokes.traceStroke(pad(activity), ox, 0, true);

        Bundle saved = new Bundle();
        // The saved bundle goes through a Parcel, so everything in it must survive real
        // marshalling.
        controller.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The activity's class loader lets the bundle rebuild the app's own saved classes.
        Bundle restored = parcel.readBundle(CharacterActivity.class.getClassLoader());
        parcel.recycle();

        CharacterActivity again = Robolectric.buildActivity(CharacterActivity.class, intent("ox"))
                .setup(restored).get();
        idle();
        SketchPad pad = pad(again);
        // The restored pad has all four font strokes and the one accepted stroke.
        assertEquals(4, pad.getNumFontStrokes());
        assertEquals(1, pad.getPenStrokes().size());
        for (int i = 1; i < 4; i++) {
            Strokes.traceStroke(pad, ox, i, false);
        }
        // After the last stroke the finish screen is started for a result, possibly after a delay,
        // so the test polls for it.
        waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        Intent finished = shadowOf(again).getNextStartedActivityForResult().intent;
        // Five tries for four strokes.
        assertEquals(2, finished.getIntExtra("score", -1));
    }

    @Test
    public void unknownCharacterIsNotFoundAndOkCloses() {
        // An unknown code shows an alert titled "character not found", and its neutral button
        // finishes the activity.
        CharacterActivity activity = open("nosuch");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.character_not_found), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
