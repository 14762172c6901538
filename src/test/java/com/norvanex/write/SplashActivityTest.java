/*
 * Covers SplashActivity as the launcher screen. The tests check the start button, the settings
 * dialog writing language and sound into settings.xml, and the about dialog. They check the
 * feedback dialog, which appears only when a store app resolves the market intent. They also
 * follow deep links forwarded through BookshelfActivity and WorkbookActivity to CharacterActivity,
 * and check the monkey animation with click logging. AppStore's cached instance is cleared before
 * each test, so whether a store exists depends only on what that test registers.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // AppStore keeps one instance per process; each test decides whether a store is there.
        Field instance = AppStore.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private SplashActivity launch(Uri data) {
        // The package's launch intent mimics a start from the launcher; the data carries an
        // optional deep link.
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        intent.setData(data);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Idling the main looper runs work posted during setup before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsSplashWithStartButton() {
        assertTrue(mApp instanceof MonkeyWriteApplication);
        SplashActivity activity = launch(null);
        TextView start = activity.findViewById(R.id.start_button);
        assertEquals("Start", start.getText().toString());
        assertEquals(View.VISIBLE, start.getVisibility());
        // No store app on this device: no feedback button.
        assertEquals(View.GONE, activity.findViewById(R.id.feedback_button).getVisibility());

        // Start opens the bookshelf.
        start.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void settingsSaveLanguageAndSound() {
        SplashActivity activity = launch(null);
        // Called directly with a null view. The dialog only shows after the looper idles.
        activity.showSettingsDialog(null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spinner spinner = dialog.findViewById(R.id.language_value);
        // Two languages are offered, and position 0 is selected while nothing is saved.
        assertEquals(2, spinner.getCount());
        assertEquals(0, spinner.getSelectedItemPosition());

        // Picking position 1 saves zh-TW, closes the dialog and shows a toast, all from the
        // selection alone.
        spinner.setSelection(1);
        idle();
        assertEquals("zh-TW", activity.getSharedPreferences("settings.xml", 0).getString("language", null));
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.language_saved), ShadowToast.getTextOfLatestToast());

        // The checks go through the dialog views from the first opening, which must show the saved
        // choice as position 1 again.
        activity.showSettingsDialog(null);
        idle();
        assertEquals(1, spinner.getSelectedItemPosition());
        CheckBox sound = dialog.findViewById(R.id.sound_value);
        assertTrue(sound.isChecked());
        // The sound box starts checked. One click saves sound_enabled as false and closes the
        // dialog, as the language change did.
        sound.performClick();
        assertFalse(activity.getSharedPreferences("settings.xml", 0).getBoolean("sound_enabled", true));
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.sound_off), ShadowToast.getTextOfLatestToast());

        activity.showSettingsDialog(null);
        idle();
        // Done closes the dialog.
        dialog.findViewById(R.id.done_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutShowsNameVersionAndYear() {
        SplashActivity activity = launch(null);
        activity.showSettingsDialog(null);
        idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        // About closes the settings dialog and opens its own.
        settings.findViewById(R.id.about).performClick();
        idle();
        assertFalse(settings.isShowing());
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Monkey Write 3.3.0",
                ((TextView) about.findViewById(R.id.app_title)).getText().toString());
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(((TextView) about.findViewById(R.id.copyright)).getText().toString().contains(year));
        assertEquals("\u00a9", ((TextView) about.findViewById(R.id.copyright_symbol)).getText().toString());
        about.findViewById(R.id.done_button).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void feedbackReviewsAndSharesWhenAStoreIsThere() {
        // Registering a resolver for the market intent on the app's own package is what makes the
        // feedback button show.
        Intent market = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + mApp.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Details";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(market, store);

        SplashActivity activity = launch(null);
        View feedback = activity.findViewById(R.id.feedback_button);
        assertEquals(View.VISIBLE, feedback.getVisibility());

        feedback.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Review closes the dialog and opens a view of the same market URI.
        dialog.findViewById(R.id.review_button).performClick();
        assertFalse(dialog.isShowing());
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(market.getData(), review.getData());

        feedback.performClick();
        idle();
        // Share starts a chooser titled with share_prompt. It wraps a plain-text send carrying the
        // subject and body strings.
        dialog.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_prompt),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body string is formatted with a fixed short link.
        assertEquals(activity.getString(R.string.share_body, "http://bit.ly/IRxUys"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deepLinksForwardToBookshelfWorkbookAndCharacter() {
        Uri link = Uri.parse("http://www.example.com/workbooks/zodiac/ox");
        SplashActivity splash = launch(link);
        // The workbook link is passed on unchanged from splash to bookshelf to workbook, and the
        // workbook opens the character with the same path.
        Intent toShelf = shadowOf(splash).getNextStartedActivity();
        assertEquals(BookshelfActivity.class.getName(), toShelf.getComponent().getClassName());
        assertEquals(link, toShelf.getData());

        Activity shelf = Robolectric.buildActivity(BookshelfActivity.class, toShelf).setup().get();
        Intent toWorkbook = shadowOf(shelf).getNextStartedActivity();
        assertEquals(WorkbookActivity.class.getName(), toWorkbook.getComponent().getClassName());
        assertEquals(link, toWorkbook.getData());

        Activity workbook = Robolectric.buildActivity(WorkbookActivity.class, toWorkbook).setup().get();
        Intent toCharacter = shadowOf(workbook).getNextStartedActivity();
        assertEquals(CharacterActivity.class.getName(), toCharacter.getComponent().getClassName());
        assertEquals("/workbooks/zodiac/ox", toCharacter.getData().getPath());

        // A path outside /workbooks starts nothing.
        SplashActivity other = launch(Uri.parse("http://www.example.com/about"));
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void monkeySwingsWhileVisibleAndClicksAreTracked() {
        // Built from a plain intent rather than the launch intent, and with no looper idle.
        Intent intent = new Intent(mApp, SplashActivity.class);
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, intent).setup();
        SplashActivity activity = controller.get();
        View monkey = activity.findViewById(R.id.monkey);
        assertNotNull(monkey.getAnimation());

        // Clearing the log first means only events from these two clicks are searched.
        ShadowLog.clear();
        monkey.performClick();
        activity.findViewById(R.id.splash_title).performClick();
        String log = ShadowLog.getLogs().toString();
        assertTrue(log.contains("click_splash_monkey"));
        assertTrue(log.contains("click_splash_title"));

        // Pausing and stopping removes the animation from the view.
        controller.pause().stop();
        assertNull(monkey.getAnimation());
    }
}
