/*
 * Runs the app's launch intent under Robolectric with native graphics, optionally carrying a data
 * URI from the "link" system property. Each activity that the current one starts is then launched
 * in turn, until one starts nothing. The last activity's decor view is walked to print its visible
 * texts, then drawn into a bitmap and saved as a PNG. A failure while drawing or writing is
 * printed rather than failing the test. launch builds each activity and drains the main looper, so
 * work that it posts has run before the next started intent is looked for.
 */
package com.norvanex.write;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher does: mvn -q test -Dtest=StartApp [-Dlink=http://host/workbooks/zodiac]
 * Each activity that one starts is started in turn; the top screen's texts are printed and a
 * picture of it is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norvanex.write");
        String link = System.getProperty("link");
        // An empty "link" is treated the same as an absent one, so the launch intent keeps no
        // data.
        if (link != null && !link.isEmpty()) {
            intent.setData(Uri.parse(link));
        }
        Activity activity = launch(intent);
        // getNextStartedActivity takes the intent off the shadow's queue, so each one is seen
        // once. Only the newest activity's starts are checked, and the loop ends when it has
        // started nothing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = launch(next);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        try {
            // Math.max keeps both sides at least 1, because createBitmap rejects a zero width or
            // height, for example when the decor has not been laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                    Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        // The intent must name a component; getComponent() is null for an implicit intent and
        // would throw here. asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Draining the main looper lets posted work, such as a delayed startActivity, run before
        // the caller checks for the next started intent.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so texts of visible children
        // inside a hidden parent are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
