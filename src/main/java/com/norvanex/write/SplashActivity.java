/*
 * Splash screen that shows a swinging animation, a styled start button and three dialogs
 * (feedback, settings, about), and forwards deep links. Each time it resumes, it sends one
 * analytics event describing the device, then checks its launch URI: a path starting with
 * "workbooks" is handed to the bookshelf, and anything else leaves a home-page breadcrumb. The
 * public methods that take a View are click handlers. The dialogs use the managed showDialog
 * mechanism: onCreateDialog builds each one once, and onPrepareDialog reloads the settings
 * controls from shared preferences before every showing.
 */
package com.norvanex.write;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.norvanex.common.Constants;
import com.norvanex.common.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SplashActivity extends Activity {
  private View mMonkeyView;
  private Animation mAnimation;
  private MonkeyWriteApplication mApplication;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The analytics session is started first in onCreate, so the events sent later from onResume
    // and from the click handlers follow a session that is already open.
    Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");

    // Asks for a 32-bit RGBA window surface with dithering before any content is inflated into the
    // window.
    getWindow().setFormat(PixelFormat.RGBA_8888);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    setContentView(R.layout.splash);

    findViewById(R.id.main).setBackgroundResource(R.drawable.bamboo_background);

    mApplication = (MonkeyWriteApplication) getApplication();
    mMonkeyView = findViewById(R.id.monkey);

    // Loaded once here and reused: onStart starts the animation and onStop clears it, so it only
    // runs while the activity is visible.
    mAnimation = AnimationUtils.loadAnimation(this, R.anim.swinging);

    // Only display feedback button if store is available.
    if (!AppStore.getInstance(this).isAvailable())
      findViewById(R.id.feedback_button).setVisibility(View.GONE);

    // The start button gets the same yellow gradient and shared application typeface that the
    // dialog buttons below use.
    TextView startButton = (TextView) findViewById(R.id.start_button);
    Util.setGradient(this, startButton,
        R.color.yellow_text_gradient_top, R.color.yellow_text_gradient_bottom);
    startButton.setTypeface(mApplication.getTypeface());

  }

  /**
   * Returns true only when the launch intent's data URI has at least one path segment and the
   * first one is "workbooks", for example a path /workbooks/x; it then forwards the URI to the
   * bookshelf. A null URI, an empty path or any other first segment returns false. It is called
   * from onResume, so it runs every time the activity comes to the front.
   */
  private boolean maybeStartActivity() {
    Uri uri = getIntent().getData();
    if (uri != null) {
      List<String> segments = uri.getPathSegments();
      int n = segments.size();
      // Guards the get(0) below: a URI with no path has an empty segment list.
      if (n >= 1) {
        if (segments.get(0).equals("workbooks")) {
          startBookshelfActivity(uri);
          return true; // Started an activity.
        }
      }
    }

    return false;
  }

  /**
   * The intent's own URI is replaced with the home URI, whose path is empty, so when the user
   * comes back here the next onResume finds zero segments in maybeStartActivity and does not
   * forward to the bookshelf again. The deep link itself travels on in the new intent.
   * FLAG_ACTIVITY_CLEAR_TOP brings back an existing bookshelf in the task and drops the activities
   * above it.
   */
  private void startBookshelfActivity(Uri uri) {
    // Reset this activity's data URI to the home page.
    getIntent().setData(Uri.parse("http://www.brushstrokes.example"));

    Intent intent = new Intent();
    intent.setClass(this, BookshelfActivity.class);

    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Pass the deep link URI on to the bookshelf.
    intent.setData(uri);

    startActivity(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    mMonkeyView.startAnimation(mAnimation);
  }

  @Override
  public void onStop() {
    mMonkeyView.clearAnimation();
    super.onStop();
  }

  /**
   * Builds a flat list that alternates parameter names and values (flavor, brand, manufacturer,
   * model, product, optional heap size, orientation) and sends it as a single splash event. The
   * deep-link check then runs on every resume, not only on first launch.
   */
  @Override
  public void onResume() {
    super.onResume();

    List<String> data = new ArrayList<String>();
    data.add(Constants.PARAMS_FLAVOR);
    data.add("freemium");
    data.add(Constants.PARAM_BRAND);
    data.add(android.os.Build.BRAND);
    data.add(Constants.PARAM_MANUFACTURER);
    data.add(android.os.Build.MANUFACTURER);
    data.add(Constants.PARAM_MODEL);
    data.add(android.os.Build.MODEL);
    data.add(Constants.PARAM_PRODUCT);
    data.add(android.os.Build.PRODUCT);
    // The heap-size pair is only added on API level 5 and up; on older devices the event simply
    // lacks both the name and the value.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      data.add(Constants.PARAM_HEAP_SIZE);
      data.add(String.valueOf(HeapSizeGetter.getHeapSize(this)));
    }
    data.add(Constants.PARAM_ORIENTATION);
    // Orientation comes from a boolean resource, so it reports whichever resource set the system
    // chose for the current configuration.
    data.add(getResources().getBoolean(R.bool.is_landscape) ?
        Constants.ORIENTATION_LANDSCAPE : Constants.ORIENTATION_PORTRAIT);
    Util.trackApsalarEvent(Constants.EVENT_SPLASH_ACTIVITY, data.toArray());

    // The home breadcrumb is left only when no deep link was forwarded.
    if (!maybeStartActivity()) {
      Util.leaveBreadcrumb("http://www.brushstrokes.example");
    }
  }

  /**
   * Only the monkey and title views map to events. Any other view id leaves event null, and
   * nothing is tracked.
   */
  public void trackClick(View view) {
    String event = null;
    switch (view.getId()) {
      case R.id.monkey:
        event = Constants.EVENT_CLICK_SPLASH_MONKEY;
        break;
      case R.id.splash_title:
        event = Constants.EVENT_CLICK_SPLASH_TITLE;
        break;
    }

    if (event != null) {
      Util.trackApsalarEvent(event);
    }
  }

  /**
   * Opens the bookshelf with no data URI and no flags, unlike the deep-link path in
   * startBookshelfActivity.
   */
  public void goToWorkbooks(View view) {
    Intent intent = new Intent();
    intent.setClass(this, BookshelfActivity.class);
    startActivity(intent);
  }

  /**
   * Tracks the click before showing. The first request for this id builds the dialog in
   * onCreateDialog, and later requests reuse it.
   */
  public void showFeedbackDialog(View view) {
    Util.trackApsalarEvent(Constants.EVENT_CLICK_SPLASH_FEEDBACK);
    showDialog(R.id.dialog_feedback);
  }

  public void showSettingsDialog(View view) {
    Util.trackApsalarEvent(Constants.EVENT_CLICK_SPLASH_SETTINGS);
    showDialog(R.id.dialog_settings);
  }

  /**
   * The framework calls this only the first time a dialog id is shown and caches the result. So
   * the about event is recorded only when the about dialog is first built, not on each later
   * showing. An unknown id returns null.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case R.id.dialog_feedback:
        dialog = createFeedbackDialog();
        break;

      case R.id.dialog_settings:
        dialog = createSettingsDialog();
        break;

      case R.id.dialog_about:
        Util.trackApsalarEvent(Constants.EVENT_CLICK_SPLASH_ABOUT);
        dialog = createAboutDialog();
        break;

      default:
        dialog = null;
    }

    return dialog;
  }

  /**
   * The languages_array (display names) and language_codes_array are parallel arrays: spinner
   * position i stands for code i. If the stored code is not in the codes array, the selection
   * stays at index 0. The listener re-reads the stored code and acts only on a real change, so a
   * selection event that matches the saved code, such as the one caused by setSelection, does not
   * save, close the dialog or show a toast.
   */
  private void initLanguageSpinner(final Dialog dialog) {
    Spinner spinner = (Spinner) dialog.findViewById(R.id.language_value);
    final String[] languageCodes = getResources().getStringArray(R.array.language_codes_array);

    // Create an ArrayAdapter using the string array and a default spinner
    // layout.
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
        R.array.languages_array, android.R.layout.simple_spinner_item);

    // Specify the layout to use when the list of choices appears.
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // Apply the adapter to the spinner.
    spinner.setAdapter(adapter);

    final SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);
    String languageCode = settings.getString(Constants.FIELD_LANGUAGE_CODE, Constants.DEFAULT_LANGUAGE_CODE);

    int value = 0;
    // Linear search for the saved code; if it is the third entry of the codes array, index 2 is
    // selected.
    for (int i = 0; i < languageCodes.length; ++i) {
      if (languageCodes[i].equals(languageCode)) {
        value = i;
        break;
      }
    }

    spinner.setSelection(value);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String languageCode = settings.getString(Constants.FIELD_LANGUAGE_CODE, Constants.DEFAULT_LANGUAGE_CODE);
        String selectedCode = languageCodes[pos];
        // On a real change it writes the code synchronously with commit, closes the settings
        // dialog, confirms with a toast and records the event.
        if (!selectedCode.equals(languageCode)) {
          SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putString(Constants.FIELD_LANGUAGE_CODE, selectedCode);
          editor.commit();
          dialog.cancel();
          Toast.makeText(SplashActivity.this, R.string.language_saved, Toast.LENGTH_SHORT).show();
          Util.trackApsalarEvent(Constants.EVENT_CHANGE_SETTINGS_LANGUAGE);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * A missing preference counts as sound enabled. The listener reads the box's state after the
   * click, so the stored value, the toast text and the event all show the new state, then the
   * dialog closes.
   */
  private void initSoundCheckBox(final Dialog dialog) {
    final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.sound_value);
    final SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);

    // default is true
    final boolean enabled = settings.getBoolean(Constants.FIELD_SOUND_ENABLED, true);
    checkbox.setChecked(enabled);
    checkbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Constants.FIELD_SOUND_ENABLED, checkbox.isChecked());
        editor.commit();
        dialog.cancel();
        Toast.makeText(SplashActivity.this,
            checkbox.isChecked() ? R.string.sound_on : R.string.sound_off, Toast.LENGTH_SHORT)
            .show();
        Util.trackApsalarEvent(checkbox.isChecked() ?
            Constants.EVENT_TOGGLE_SOUND_ON : Constants.EVENT_TOGGLE_SOUND_OFF);
      }
    });
  }

  /**
   * This runs before every showing of the managed dialog, so the spinner and check box are
   * reloaded from shared preferences each time, and pick up a language saved elsewhere, such as
   * WorkbookActivity's first-time dialog. Their listeners are replaced each time as well.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case R.id.dialog_settings:
        initLanguageSpinner(dialog);
        initSoundCheckBox(dialog);
        break;
    }
  }

  /**
   * The love_app label and both buttons get the shared typeface, but only the two buttons get the
   * gradient. One listener dispatches on view id, and each action closes the dialog before
   * launching anything. For review, the store may return a null intent, and then nothing is
   * started.
   */
  private Dialog createFeedbackDialog() {
    final Dialog dialog = new Dialog(this, R.style.DialogSettings);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_feedback, null);
    dialog.setContentView(dialogView);

    for (int id : new int[] { R.id.love_app, R.id.review_button, R.id.share_button }) {
      TextView tv = (TextView) dialog.findViewById(id);
      tv.setTypeface(mApplication.getTypeface());
    }

    for (int id : new int[] { R.id.review_button, R.id.share_button }) {
      TextView tv = (TextView) dialog.findViewById(id);
      Util.setGradient(this, tv, R.color.yellow_text_gradient_top,
          R.color.yellow_text_gradient_bottom);
    }

    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Context context = SplashActivity.this;
        switch (v.getId()) {
          case R.id.review_button:
            Util.trackApsalarEvent(Constants.EVENT_CLICK_SPLASH_REVIEW);
            dialog.cancel();

            Intent intent = AppStore.getInstance(context).getAppIntent(context);
            if (intent != null) {
              startActivity(intent);
            }
            break;

          case R.id.share_button:
            Util.trackApsalarEvent(Constants.EVENT_CLICK_SPLASH_SHARE);
            dialog.cancel();

            String prompt = SplashActivity.this.getString(R.string.share_prompt);
            startActivity(Intent.createChooser(getShareIntent(), prompt));
            break;
        }
      }
    };

    // The listener goes only on the two buttons; the love_app text has no click handling here.
    for (int id : new int[] { R.id.review_button, R.id.share_button })
      dialog.findViewById(id).setOnClickListener(listener);

    return dialog;
  }

  /**
   * Plain-text send intent; the body string is formatted with the store URL of this app as its
   * argument.
   */
  private Intent getShareIntent() {
    Intent intent = new Intent(Intent.ACTION_SEND);
    String subject = getString(R.string.share_subject);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    String body = getString(R.string.share_body, AppStore.getInstance(this).getAppUrl(this));
    intent.putExtra(Intent.EXTRA_TEXT, body);
    intent.setType("text/plain");

    return intent;
  }

  /**
   * All four views get the typeface, but only the done button gets the gradient. Both about and
   * done close the settings dialog; about then opens the about dialog, so only one of the two is
   * on screen at a time.
   */
  private Dialog createSettingsDialog() {
    final Dialog dialog = new Dialog(this, R.style.DialogSettings);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null);
    dialog.setContentView(dialogView);

    int[] ids = { R.id.language_label, R.id.sound_label, R.id.about, R.id.done_button };
    for (int id : ids) {
      TextView tv = (TextView) dialog.findViewById(id);
      tv.setTypeface(mApplication.getTypeface());
      if (id == R.id.done_button) {
        Util.setGradient(this, tv, R.color.yellow_text_gradient_top,
            R.color.yellow_text_gradient_bottom);
      }
    }

    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
        switch (v.getId()) {
          case R.id.about:
            showDialog(R.id.dialog_about);
            break;
        }
      }
    };

    for (int id : new int[] { R.id.about, R.id.done_button })
      dialog.findViewById(id).setOnClickListener(listener);

    return dialog;
  }

  private Dialog createAboutDialog() {
    final Dialog dialog = new Dialog(this, R.style.DialogSettings);
    View view = LayoutInflater.from(this).inflate(R.layout.dialog_about, null);
    dialog.setContentView(view);

    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.done_button:
            dialog.cancel();
            break;
        }
      }
    };

    TextView doneButton = (TextView) view.findViewById(R.id.done_button);
    doneButton.setOnClickListener(listener);
    doneButton.setTypeface(mApplication.getTypeface());
    Util.setGradient(this, doneButton, R.color.yellow_text_gradient_top,
        R.color.yellow_text_gradient_bottom);

    try {
      String packageName = getPackageName();
      PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
      String title = getString(R.string.about_dialog_title, getString(R.string.app_name),
          packageInfo.versionName);
      TextView appTitle = (TextView) dialog.findViewById(R.id.app_title);
      appTitle.setText(title);
    } catch (PackageManager.NameNotFoundException e) {
    }

    TextView symbol = (TextView) dialog.findViewById(R.id.copyright_symbol);
    symbol.setText(Html.fromHtml("&#169"));

    TextView copyright = (TextView) dialog.findViewById(R.id.copyright);
    int year = Calendar.getInstance().get(Calendar.YEAR);

    if (year < 2012) {
      year = 2012;
    }

    copyright.setText(getString(R.string.copyright, year));

    return dialog;
  }
}
