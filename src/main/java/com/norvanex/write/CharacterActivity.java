/*
 * Shows one workbook character for the user to trace on a SketchPad, grades each traced stroke
 * through the SketchPad.Listener callbacks, and on the final stroke records progress and opens a
 * finished screen. The intent URI names the workbook and character; the character is fetched from
 * the application's cache, and loadCharacter fills the text views, hands the stroke data to the
 * sketch pad and starts loading the pronunciation sound. Each completed stroke increments the try
 * count, and the final one triggers saveScore, which writes JSON stats through a content provider
 * and may unlock another character, followed by a delayed launch of CharacterFinishedActivity.
 * That activity's result clears the attempt, retries it or moves to the next character. A pen
 * settings dialog edits the sketch pad's pen, while the shared settings file holds the touch-input
 * and stroke-number preferences.
 */
package com.norvanex.write;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvanex.common.Constants;
import com.norvanex.common.Util;
import com.norvanex.common.Workbook;
import com.norvanex.library.CharacterScore;
import com.norvanex.library.PenStroke;
import com.norvanex.library.PenStrokePainter;
import com.norvanex.library.SketchPad;
import com.norvanex.library.StatsData;
import com.norvanex.library.StrokeUtil;
import com.tordetec.android.widget.ColorPalette;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-attempt fields below (tries, guidance, pen use, score) are reset by clear() and read by
 * saveScore() and getCharacterFinishedIntent() when the character is finished.
 */
public class CharacterActivity extends Activity implements SketchPad.Listener {
  private SketchPad mSketchPad;
  private PenStrokePainter mPenStrokePainter;
  private ImageView mMonkeyView;
  private TextView mPenStrokeFeedback;
  private TextView mCharacterTitleView;
  private TextView mPronunciationView;
  private TextView mPronunciationBySoundView;
  private TextView mMeaningView;
  private TextView mDescriptionView;
  private ViewGroup mMainPane;
  private View mInfoButton;
  private TextView mCloseIcon;
  private View mPenModeView;
  private CheckBox mStrokeNumbersCheckBox;
  private View mTouchCrossbar;
  private String mWorkbookName;
  private String mAuthority;
  /**
   * Stays null when the URI is missing or malformed or the lookup fails; loadCharacter then does
   * nothing, and onResume and onPause skip their tracking.
   */
  private CharacterData mCharacter;
  /**
   * Set whenever stroke numbers are shown, but cleared on hiding only before any stroke has been
   * tried, so showing numbers in the middle of an attempt counts the whole attempt as guided.
   */
  private boolean mGuidanceUsed = false;
  /**
   * Counts every completed pen stroke, failed ones included, and survives activity recreation
   * through the saved instance state.
   */
  private int mNumPenStrokeTries = 0;
  private int mScore = 0;
  private boolean mPenUsed = false;
  private boolean mAcceptTouchEvents = true;
  private MonkeyWriteApplication mApplication;
  private SoundController mSoundController;
  /**
   * Holds one of the STROKE_NUMBERS_MODE constants; any other value leaves stroke numbers hidden
   * in initStrokeNumbersCheckBox.
   */
  private int mStrokeNumbersMode = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTheme(R.style.AppLightTheme);
    setContentView(R.layout.character);

    mApplication = (MonkeyWriteApplication)getApplication();

    Intent intent = getIntent();
    Uri uri = intent.getData();

    // Validate the URI.
    if (uri == null) {
      // The dialog's cancel handler finishes the activity, but onCreate still goes on to build the
      // views with mCharacter left null.
      showDialog(R.id.dialog_character_not_found);
    } else {
      // Exactly three segments are required: segment 0 is not checked, segment 1 is the workbook
      // name and segment 2 is the character code, so a path a/b/c gives workbook b and the cache
      // key "b/c".
      List<String> segments = uri.getPathSegments();
      if (segments.size() != 3) {
        showDialog(R.id.dialog_character_not_found);
      } else {
        mWorkbookName = segments.get(1);
        mAuthority = Workbook.getAuthority(mWorkbookName);
        // The cache key is "<workbook>/<code>", the same form that onActivityResult and saveScore
        // build.
        String characterCode = mWorkbookName + "/" + segments.get(2);
        // After recreation the saved code replaces the one in the URI, so a character reached
        // through RESULT_NEXT is still shown even though the intent names an earlier one.
        if (savedInstanceState != null) {
          // Restore the character shown before the activity was recreated.
          characterCode = mWorkbookName + "/" +
              savedInstanceState.getString(Constants.FIELD_CHARACTER_CODE);

          // A restored non-zero count makes loadCharacter keep the current score and skip
          // resetting the attempt.
          mNumPenStrokeTries = savedInstanceState.getInt(Constants.FIELD_NUM_PEN_STROKE_TRIES, 0);
        }
        mCharacter = mApplication.getCharacter(characterCode);
        if (mCharacter == null) {
          showDialog(R.id.dialog_character_not_found);
        }
      }
    }
    mSoundController = new SoundController(this, 1);

    mSketchPad = (SketchPad)findViewById(R.id.sketch_pad);
    mSketchPad.setBackgroundResource(R.color.sketch_pad_background);
    mSketchPad.setPreferencesFile(Constants.SETTINGS_FILE);
    mSketchPad.registerListener(this);

    SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);
    // Touch input is accepted by default until the user toggles it or the first pen event turns it
    // off.
    mAcceptTouchEvents = settings.getBoolean(Constants.FIELD_ACCEPT_TOUCH_EVENTS, true);
    mSketchPad.setAcceptTouchEvents(mAcceptTouchEvents);

    mPenModeView = findViewById(R.id.pen_mode);
    mPenModeView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        updateAcceptTouchEvents(!mAcceptTouchEvents);
        // The event is chosen after the toggle, so the OFF event is logged when touch input has
        // just been turned back on.
        Util.trackApsalarEvent(
            mAcceptTouchEvents ? Constants.EVENT_TOGGLE_PEN_ONLY_OFF : Constants.EVENT_TOGGLE_PEN_ONLY_ON);
      }
    });
    mTouchCrossbar = findViewById(R.id.touch_crossbar);
    mTouchCrossbar.setVisibility(View.VISIBLE);
    // The pen-mode control starts hidden while touch is accepted; any later call to
    // updateAcceptTouchEvents makes it visible for good.
    mPenModeView.setVisibility(mAcceptTouchEvents ?View.GONE : View.VISIBLE);

    // Show stroke numbers according to user preference.
    mStrokeNumbersMode = settings.getInt(
        Constants.FIELD_STROKE_NUMBERS_MODE, Constants.STROKE_NUMBERS_MODE_ALWAYS_ON);
    mStrokeNumbersCheckBox = (CheckBox)findViewById(R.id.stroke_numbers_checkbox);
    // This listener fires for programmatic setChecked calls as well as taps, so
    // initStrokeNumbersCheckBox and onActivityResult also update the sketch pad and the guidance
    // flag through it.
    CheckBox.OnCheckedChangeListener checkedListener = new CheckBox.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton b, boolean isChecked) {
        updateStrokeNumbersCheckBox(isChecked);
      }
    };
    mStrokeNumbersCheckBox.setOnCheckedChangeListener(checkedListener);
    // The click listener runs only on user taps, so only the user's own choice is written to
    // preferences; programmatic checks never change the stored mode.
    mStrokeNumbersCheckBox.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mStrokeNumbersMode = mStrokeNumbersCheckBox.isChecked() ?
            Constants.STROKE_NUMBERS_MODE_ALWAYS_ON : Constants.STROKE_NUMBERS_MODE_ALWAYS_OFF;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(Constants.FIELD_STROKE_NUMBERS_MODE, mStrokeNumbersMode);
        editor.commit();
        Util.trackApsalarEvent(mStrokeNumbersCheckBox.isChecked() ?
            Constants.EVENT_TOGGLE_STROKE_NUMBERS_ON : Constants.EVENT_TOGGLE_STROKE_NUMBERS_OFF);
      }
    });
    Util.setGradient(this, mStrokeNumbersCheckBox,
        R.color.brown_text_gradient_top, R.color.brown_text_gradient_bottom);

    mMonkeyView = (ImageView)findViewById(R.id.monkey);

    mPenStrokeFeedback = (TextView)findViewById(R.id.pen_stroke_feedback);
    mPenStrokeFeedback.setTextColor(getResources().getColor(R.color.yellow_text_gradient_bottom));

    mCharacterTitleView = (TextView)findViewById(R.id.character_title);
    mPronunciationView = (TextView)findViewById(R.id.pronunciation);
    mPronunciationBySoundView = (TextView)findViewById(R.id.pronunciation_by_sound);
    mMeaningView = (TextView)findViewById(R.id.meaning);
    mDescriptionView = (TextView)findViewById(R.id.description);
    mMainPane = (ViewGroup)findViewById(R.id.main_pane);
    mInfoButton = findViewById(R.id.info_button);
    mCloseIcon = (TextView)findViewById(R.id.close_icon);

    // The title view may be absent from a layout, hence the null checks here and elsewhere; the
    // other two views are used without checks.
    TextView[] textViews = { mCharacterTitleView, mPenStrokeFeedback, mStrokeNumbersCheckBox };
    Typeface typeface = mApplication.getTypeface();
    for (TextView tv : textViews) {
      if (tv != null) {
        tv.setTypeface(typeface);
      }
    }
    if (mCharacterTitleView != null) {
      Util.setGradient(this, mCharacterTitleView,
          R.color.scorched_paper_top, R.color.scorched_paper_bottom);
    }
    mPenStrokePainter = new PenStrokePainter(this);
    // After recreation loadStrokesData is false, so the strokes data is not handed to the sketch
    // pad again, while the text views, stroke numbers and sound are still refreshed.
    loadCharacter(savedInstanceState == null);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mCharacter != null) {
      Util.trackApsalarEvent(Constants.EVENT_CHARACTER_ACTIVITY,
          Constants.PARAM_WORKBOOK_NAME, mWorkbookName,
          Constants.PARAM_CHARACTER_CODE, mCharacter.characterCode);
    }
  }

  @Override
  public void onPause() {
    if (mCharacter != null) {
      String path = "http://www.inkbook.example/workbooks/" +
          mWorkbookName + "/" + mCharacter.characterCode;
      Util.leaveBreadcrumb(path);
    }
    super.onPause();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request code matches the one passed to startActivityForResult in
    // showCharacterFinishedDialog.
    switch(requestCode) {
    case R.id.dialog_character_finished:
      switch(resultCode) {
      case RESULT_CANCELED:
        finish();
        break;
      case Constants.RESULT_HIDE_STROKE_NUMBERS:
        {
          // clear() re-applies the preferred stroke-number mode first; unchecking then hides the
          // numbers, and since the try count is now 0 the guidance flag is cleared as well.
          clear();
          mStrokeNumbersCheckBox.setChecked(false);
          playPronunciationOnDelay();
        }
        break;
      case Constants.RESULT_RELOAD:
        {
          // Read before clear(), although clear() leaves mScore untouched: a score of 0 or 1 shows
          // stroke numbers on the retry, while 2 or more hides them.
          boolean showStrokeNumbers = mScore <= 1;
          clear();
          mStrokeNumbersCheckBox.setChecked(showStrokeNumbers);
          playPronunciationOnDelay();
        }
        break;
      case Constants.RESULT_NEXT:
        {
          // Without a workbook name no next key can be built, and with no next code the user is
          // sent back to the workbook.
          if (mWorkbookName == null) {
            finish();
          } else if (mCharacter == null || mCharacter.nextCharacterCode == null) {
            backToWorkbook();
          } else {
            String characterCode = mWorkbookName + "/" + mCharacter.nextCharacterCode;
            mCharacter = mApplication.getCharacter(characterCode);
            if (mCharacter == null) {
              finish();
            } else {
              clear();
              // clear() has already reset the try count, so loadCharacter resets the score and
              // loads the new character's strokes.
              loadCharacter(true);
            }
          }
        }
        break;
      }
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Makes the child after the first visible one the only visible child, wrapping around: with two
   * children, 0 visible gives 1 and 1 visible gives 0, and no visible child gives 0. The View
   * argument lets this serve as a click handler; it is unused, and onKeyDown passes null.
   */
  public void cycleMainPane(View v) {
    if (mMainPane != null) {
      int childCount = mMainPane.getChildCount();
      int childToShow = 0;
      for (int i = 0; i < childCount; ++i) {
        View child = mMainPane.getChildAt(i);
        if (child.getVisibility() == View.VISIBLE) {
          childToShow = (i + 1) % childCount;
          break;
        }
      }
      for (int i = 0; i < childCount; ++i) {
        View child = mMainPane.getChildAt(i);
        child.setVisibility(i == childToShow ? View.VISIBLE : View.GONE);
      }
      // Only positions 0 and 1 are tracked.
      switch (childToShow) {
      case 0:
        Util.trackApsalarEvent(Constants.EVENT_TOGGLE_INFO_SHOW_CHARACTER);
        break;
      case 1:
        Util.trackApsalarEvent(Constants.EVENT_TOGGLE_INFO_SHOW_INFO);
        break;
      }

      // info button is only shown when not in info mode
      if (mInfoButton != null && mCloseIcon != null) {
        mInfoButton.setVisibility(childToShow == 0 ? View.VISIBLE : View.GONE);
        mCloseIcon.setVisibility(childToShow == 0 ? View.GONE : View.VISIBLE);
      }

      // Character title is hidden when pen stroke feedback is shown.
      boolean feedbackShown = childToShow == 0 &&
          mPenStrokeFeedback.getText().length() > 0;
      mPenStrokeFeedback.setVisibility(feedbackShown ? View.VISIBLE : View.GONE);
      mCharacterTitleView.setVisibility(feedbackShown ? View.GONE : View.VISIBLE);
    }
  }

  public void showPenSettings(View v) {
    showDialog(R.id.dialog_pen_settings);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = true;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      // Back on the info pane returns to the character pane and consumes the key; on any other
      // pane the default back behaviour runs.
      switch (getMainPanePosition()) {
      case 1:  // Info
        cycleMainPane(null);
        break;
      default:
        handled = super.onKeyDown(keyCode, event);
      }
      break;
    default:
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  /**
   * Returns the index of the first visible child, or -1 when the pane is missing or no child is
   * visible.
   */
  private int getMainPanePosition() {
    if (mMainPane != null) {
      for (int i = 0; i < mMainPane.getChildCount(); ++i) {
        View child = mMainPane.getChildAt(i);
        if (child.getVisibility() == View.VISIBLE) {
          return i;
        }
      }
    }
    return -1;
  }

  private void initStrokeNumbersCheckBox() {
    boolean show = false;
    switch (mStrokeNumbersMode) {
    case Constants.STROKE_NUMBERS_MODE_ALWAYS_ON:
      show = true;
      break;
    case Constants.STROKE_NUMBERS_MODE_ALWAYS_OFF:
      show = false;
      break;
    }
    // updateStrokeNumbersCheckBox is called directly because setChecked fires the listener only
    // when the state changes, and the sketch pad must be synced even when the box already matches.
    updateStrokeNumbersCheckBox(show);
    mStrokeNumbersCheckBox.setChecked(show);
  }

  private void updateStrokeNumbersCheckBox(boolean isChecked) {
    if (isChecked) {
      mGuidanceUsed = true;
      mSketchPad.showStrokeNumbers();
    } else {
      if (mNumPenStrokeTries == 0) {
        mGuidanceUsed = false;
      }
      mSketchPad.hideStrokeNumbers();
    }
  }

  /**
   * Does nothing without a character. The score is reset and strokes are loaded only while no
   * stroke has been tried, so a restored attempt keeps its progress.
   */
  private void loadCharacter(boolean loadStrokesData) {
    if (mCharacter != null) {
      if (mNumPenStrokeTries == 0) {
        mNumPenStrokeTries = 0;
        mScore = 0;
        if (loadStrokesData) {
          mSketchPad.loadCharacter(mCharacter.strokesData);
        }
      }
      mPronunciationView.setText(mCharacter.pronunciation);
      if (mPronunciationBySoundView != null) {
        mPronunciationBySoundView.setText(mCharacter.pronunciation);
      }
      mMeaningView.setText(mCharacter.meaning);
      // The description is rendered as HTML, and an empty description hides the view entirely.
      mDescriptionView.setText(Html.fromHtml(mCharacter.description));
      mDescriptionView.setVisibility(mCharacter.description.length() == 0 ?
          View.GONE : View.VISIBLE);
      if (mCharacterTitleView != null) {
        mCharacterTitleView.setText(mCharacter.meaning);
        mCharacterTitleView.setVisibility(View.VISIBLE);
      }
      initStrokeNumbersCheckBox();
      // Starts loading the sound asynchronously.
      loadAndPlayPronunciation();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      outState.putInt(Constants.FIELD_NUM_PEN_STROKE_TRIES, mNumPenStrokeTries);
      if (mCharacter != null) {
        // Only the bare character code is saved; onCreate adds the workbook prefix back when
        // restoring.
        outState.putString(Constants.FIELD_CHARACTER_CODE, mCharacter.characterCode);
      }
    }
  }

  /**
   * Resets the drawing and the attempt state except mScore, which onActivityResult reads after
   * calling clear(), and then re-applies the stroke-number preference.
   */
  private void clear() {
    mSketchPad.clear();
    if (mMonkeyView != null) {
      mMonkeyView.setImageResource(R.drawable.happy_monkey);
    }
    mPenStrokeFeedback.setText("");
    mPenStrokeFeedback.setVisibility(View.GONE);
    if (mCharacterTitleView != null) {
      mCharacterTitleView.setVisibility(View.VISIBLE);
    }
    mGuidanceUsed = false;
    mNumPenStrokeTries = 0;
    mPenUsed = false;
    initStrokeNumbersCheckBox();
  }

  // Implements SketchPad.Listener
  public void onCharacterLoaded() {
  }

  @Override
  public void onKaraokeStateChanged(SketchPad.KaraokeState karaokeState) {
  }

  @Override
  public void onBackgroundToggled(boolean showBackground) {
  }

  // Implements SketchPad.Listener
  public void onPenEvent() {
    // The first pen event turns touch input off and stores that choice, so it persists into later
    // sessions.
    mPenUsed = true;
    if (mAcceptTouchEvents) {
      updateAcceptTouchEvents(false);
    }
  }

  /**
   * Uses commit(), which writes the preference synchronously. The crossbar is shown whenever touch
   * input is off.
   */
  private void updateAcceptTouchEvents(boolean value) {
    mAcceptTouchEvents = value;
    SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(Constants.FIELD_ACCEPT_TOUCH_EVENTS, value);
    editor.commit();
    mSketchPad.setAcceptTouchEvents(value);
    mTouchCrossbar.setVisibility(mAcceptTouchEvents ? View.GONE : View.VISIBLE);
    mPenModeView.setVisibility(View.VISIBLE);
  }

  /**
   * The timer fires on a background thread, so the runnable is posted to the UI thread before it
   * starts the activity. The finish event is tracked at once, before the screen appears, and uses
   * the mScore that saveScore has just set.
   */
  private void showCharacterFinishedDialog() {
    final Runnable showDialog = new Runnable() {
      public void run() {
        playPronunciationOnDelay();
        startActivityForResult(getCharacterFinishedIntent(),
            R.id.dialog_character_finished);
      }
    };

    // Show the dialog after a short delay, on the UI thread.
    final TimerTask showDialogLater = new TimerTask() {
      public void run() {
        runOnUiThread(showDialog);
      }
    };
    Timer timer = new Timer();
    timer.schedule(showDialogLater, FINISHED_DIALOG_DELAY);

    Util.trackApsalarEvent(Constants.EVENT_CHARACTER_FINISH,
        Constants.PARAM_WORKBOOK_NAME, mWorkbookName,
        Constants.PARAM_CHARACTER_CODE, mCharacter.characterCode,
        Constants.PARAM_NUM_STROKES, mSketchPad.getNumFontStrokes(),
        Constants.PARAM_SCORE, mScore,
        Constants.PARAM_STROKE_NUMBERS_SHOWN, mGuidanceUsed,
        Constants.PARAM_PEN_USED, mPenUsed);
  }

  public void trackClick(View view) {
    switch(view.getId()) {
    case R.id.monkey:
      Util.trackApsalarEvent(Constants.EVENT_CLICK_CHARACTER_MONKEY);
      break;
    }
  }

  // Implements SketchPad.Listener
  public void onPenStrokeComplete(PenStroke penStroke, boolean isFinished) {
    // Counted before the finished check, so the final stroke is included in the total that
    // saveScore scores.
    mNumPenStrokeTries++;
    if (isFinished) {
      saveScore();
      showCharacterFinishedDialog();
    } else {
      // The monkey image reflects only whether this stroke passed.
      boolean passed = penStroke.grade == PenStroke.Grade.PASS;
      if (mMonkeyView != null) {
        mMonkeyView.setImageResource(passed ? R.drawable.happy_monkey : R.drawable.sad_monkey);
      }

      // Display information to encourage the user to draw the next stroke
      // correctly.
      int messageId = -1;
      switch(penStroke.grade) {
      case PASS:
        messageId = R.string.grade_msg_pass;
        break;
      case WRONG_DIRECTION:
        messageId = R.string.grade_msg_wrong_direction;
        break;
      case NOT_ENOUGH_COVERAGE:
        // Zero coverage gets its own message, separate from partial coverage.
        if (penStroke.coverage == 0.0f) {
          messageId = R.string.grade_msg_zero_coverage;
        } else {
          messageId = R.string.grade_msg_not_enough_coverage;
        }
        break;
      case TOO_LONG:
        messageId = R.string.grade_msg_too_long;
        break;
      case WRONG_STROKE:
        messageId = R.string.grade_msg_wrong_stroke;
        break;
      }
      if (messageId != -1) {
        mPenStrokeFeedback.setText(messageId);
      }
      mPenStrokeFeedback.setVisibility(messageId == -1 ? View.GONE : View.VISIBLE);
      if (mCharacterTitleView != null) {
        mCharacterTitleView.setVisibility(messageId == -1 ? View.VISIBLE : View.GONE);
      }
    }
  }

  private void backToWorkbook() {
    // Go back to the workbook activity.
    Intent intent = new Intent();
    intent.setClass(this, WorkbookActivity.class);
    // With CLEAR_TOP, an existing WorkbookActivity in the task is brought forward and the
    // activities above it, this one included, are removed.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    String uri = "http://www.inkbook.example/workbooks/" + mWorkbookName;
    intent.setData(Uri.parse(uri));
    startActivity(intent);
  }

  /**
   * Computes the score, reads or creates the stats row for user "default", updates the counts and
   * the best score, writes the row back, and on a new positive best score marks the cached
   * character and unlocks another one.
   */
  private void saveScore() {
    mScore = StrokeUtil.computeScore(
        mNumPenStrokeTries, mSketchPad.getNumFontStrokes(), mGuidanceUsed);

    // Get stats data from the content provider.
    ContentResolver contentResolver = getContentResolver();
    Cursor cursor = Util.getStatsEntry(
        contentResolver, "default", mWorkbookName, mCharacter.characterCode);
    StatsData stats = null;
    Uri uri = null;
    boolean bestScoreUpdated = false;
    // Malformed JSON in an existing row restarts the stats from an empty StatsData, so the earlier
    // counts are dropped.
    if (cursor.moveToFirst()) {
      int index = cursor.getColumnIndex(StatsProvider.Stats._ID);
      long id = cursor.getLong(index);
      index = cursor.getColumnIndex(StatsProvider.Stats.DATA);
      String json = cursor.getString(index);
      try {
        stats = StatsData.fromJSON(new JSONObject(json));
      } catch (JSONException e) {
        stats = new StatsData();
      }
      uri = ContentUris.withAppendedId(StatsProvider.Stats.CONTENT_URI, id);
    } else {
      // When no row exists, an empty row is inserted only to obtain its URI; the update below
      // fills it in.
      uri = contentResolver.insert(StatsProvider.Stats.CONTENT_URI, null);
      stats = new StatsData();
    }
    cursor.close();

    stats.countCompleted++;
    if (mGuidanceUsed) {
      stats.countGuided++;
    }
    // Ties replace the best score (>=), so with a best of 2 and a new 2 the timestamp moves to the
    // latest attempt.
    bestScoreUpdated = stats.bestScore == null || mScore >= stats.bestScore.score;
    if (bestScoreUpdated) {
      CharacterScore characterScore = new CharacterScore();
      characterScore.score = mScore;
      characterScore.guided = mGuidanceUsed;
      characterScore.numPenStrokes = mNumPenStrokeTries;
      characterScore.timestamp = new Date();
      stats.bestScore = characterScore;
    }

    // Update stats entry in the content provider.
    ContentValues values = new ContentValues();
    try {
      values.put(StatsProvider.Stats.DATA, stats.toJSON().toString());
    } catch (JSONException e) {
      Log.v(Constants.TAG, Log.getStackTraceString(e));
      // A serialization failure returns before the row is updated and before any unlocking.
      return;
    }
    values.put(StatsProvider.Stats.USER, "default");
    values.put(StatsProvider.Stats.WORKBOOK, mWorkbookName);
    values.put(StatsProvider.Stats.CHARACTER_CODE, mCharacter.characterCode);
    values.put(StatsProvider.Stats.NUM_FONT_STROKES, mSketchPad.getNumFontStrokes());
    contentResolver.update(uri, values, null, null);

    // If the best score has been updated, record it on the cached character
    // and unlock another character.
    if (mScore > 0 && bestScoreUpdated) {
      String characterCode = mWorkbookName + "/" + mCharacter.characterCode;
      CharacterData characterData = mApplication.getCharacter(characterCode);
      // The cached entry is changed and then stored again through setCharacter.
      characterData.score = mScore;
      characterData.locked = false;
      mApplication.setCharacter(characterCode, characterData);
      mApplication.unlockOneCharacter(mAuthority);
    }
  }

  private Intent getCharacterFinishedIntent() {
    Intent intent = new Intent(this, CharacterFinishedActivity.class);
    intent.setData(getIntent().getData());
    // Recomputed from the same inputs as in saveScore, so it matches the saved value.
    mScore = StrokeUtil.computeScore(
        mNumPenStrokeTries, mSketchPad.getNumFontStrokes(), mGuidanceUsed);
    intent.putExtra(Constants.FIELD_SCORE, mScore);
    intent.putExtra(Constants.FIELD_MEANING, mCharacter.meaning);
    // The third star is disabled when the score is at least 2 but guidance was used.
    intent.putExtra(Constants.FIELD_DISABLE_THIRD_STAR, mScore >= 2 && mGuidanceUsed);
    intent.putExtra(Constants.FIELD_IS_LAST_CHARACTER, mCharacter.nextCharacterCode == null);
    intent.putExtra(Constants.FIELD_PEN_STROKES, mSketchPad.getPenStrokes());
    intent.putExtra(Constants.FIELD_SKETCH_PAD_WIDTH, mSketchPad.getWidth());

    return intent;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    switch(id) {
    case R.id.dialog_character_not_found:
      builder.setTitle(R.string.character_not_found);
      builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
      dialog = builder.create();
      break;

    case R.id.dialog_pen_settings:
      dialog = createPenSettingsDialog();
      break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
    case R.id.dialog_pen_settings:
      preparePenSettingsDialog(dialog);
    }
  }

  /**
   * Copies the sketch pad's current pen into the shared painter, the same one used to draw the
   * samples, and refreshes the preview; the width is truncated to an int.
   */
  private void updatePenPreview(Dialog dialog) {
    PenPreview penPreview = (PenPreview)dialog.findViewById(R.id.pen_preview);
    mPenStrokePainter.setType(mSketchPad.getPenType());
    mPenStrokePainter.setColor(mSketchPad.getPenColor());
    mPenStrokePainter.setWidth((int)mSketchPad.getPenWidth());
    mPenStrokePainter.setAlpha(mSketchPad.getPenAlpha());
    penPreview.setPenStrokePainter(mPenStrokePainter);
    penPreview.refresh();
  }

  private void updatePenSamplesBackground(ViewGroup samples, int iSelected) {
    for (int i = 0; i < samples.getChildCount(); ++i) {
      View v = samples.getChildAt(i);
      int d = i == iSelected ?
          R.drawable.pen_sample_chosen : R.drawable.pen_sample_background;
      v.setBackgroundResource(d);
    }
  }

  /**
   * Each control applies its change to the sketch pad immediately; the settings are stored only
   * when the dialog is cancelled.
   */
  private Dialog createPenSettingsDialog() {
    final Dialog dialog = new Dialog(this, R.style.DialogSettings);
    LayoutInflater inflater = LayoutInflater.from(this);
    View view = inflater.inflate(R.layout.dialog_pen_settings, null);
    dialog.setContentView(view);

    final ViewGroup samples = (ViewGroup)dialog.findViewById(R.id.pen_type_samples);
    final int size = getResources().getDimensionPixelSize(R.dimen.pen_type_sample_size);
    View.OnClickListener listener = new View.OnClickListener() {
      public void onClick(View v) {
        int i = ((Integer)v.getTag()).intValue();
        updatePenSamplesBackground(samples, i);
        if (i != mSketchPad.getPenType()) {
          mSketchPad.setPenType(i);
          updatePenPreview(dialog);
        }
      }
    };
    // Highlights a sample on press but returns false so that the click is still delivered; the key
    // listener does the same for D-pad center.
    View.OnTouchListener touchListener = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        int i = ((Integer)v.getTag()).intValue();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          updatePenSamplesBackground(samples, i);
        }
        return false;
      }
    };
    View.OnKeyListener keyListener = new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
          int i = ((Integer)v.getTag()).intValue();
          updatePenSamplesBackground(samples, i);
        }
        return false;
      }
    };
    // The color and width set here apply only to the samples; updatePenPreview overwrites them
    // from the sketch pad.
    mPenStrokePainter.setColor(getResources().getColor(R.color.dark_wood));
    mPenStrokePainter.setWidth(size);
    // The sample index doubles as the pen type, matching the names logged on cancel. The pencil
    // sample is drawn at half alpha.
    for (int i = 0; i < PenStrokePainter.PEN_TYPE_TOTAL; ++i) {
      mPenStrokePainter.setType(i);
      int alpha = 255;
      switch (i) {
      case PenStrokePainter.PEN_TYPE_PENCIL:
        alpha = 128;
        break;
      }
      mPenStrokePainter.setAlpha(alpha);
      Bitmap bitmap = mPenStrokePainter.createSample(size);

      ImageView sample = new ImageView(this);
      sample.setImageBitmap(bitmap);
      sample.setClickable(true);
      sample.setFocusable(true);
      sample.setTag(Integer.valueOf(i));
      sample.setOnClickListener(listener);
      sample.setOnTouchListener(touchListener);
      sample.setOnKeyListener(keyListener);
      samples.addView(sample);
    }

    final ColorPalette palette = (ColorPalette)dialog.findViewById(R.id.pen_palette);
    palette.setColors(getResources().getIntArray(R.array.pen_palette_colors));
    palette.setOnColorChangedListener(new ColorPalette.OnColorChangedListener() {
      public void onColorChanged(int c) {
        mSketchPad.setPenColor(c);
        updatePenPreview(dialog);
      }
    });

    final SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Ignoring changes not made by the user keeps setProgress in preparePenSettingsDialog from
        // writing values back to the pen.
        if (fromUser) {
          switch (seekbar.getId()) {
          case R.id.pen_width_seekbar:
            // Width and alpha are offset by their minimums, so progress 0 maps to width 4 and
            // alpha 32, and alpha progress 223 maps to 255.
            mSketchPad.setPenWidth(progress + PenStrokePainter.MIN_WIDTH);
            break;
          case R.id.pen_alpha_seekbar:
            mSketchPad.setPenAlpha(progress + PenStrokePainter.MIN_ALPHA);
            break;
          }
          updatePenPreview(dialog);
        }
      }
      public void onStartTrackingTouch(SeekBar seekbar) { }
      public void onStopTrackingTouch(SeekBar seekbar) { }
    };
    int[] seekbarIds = {
        R.id.pen_width_seekbar, R.id.pen_alpha_seekbar
    };
    for (int id : seekbarIds) {
      SeekBar seekbar = (SeekBar)dialog.findViewById(id);
      seekbar.setOnSeekBarChangeListener(seekbarListener);
    }

    // Done and Back both end up here through cancel, so every way of closing the dialog saves and
    // tracks the pen settings.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        mSketchPad.savePenSettings();

        ArrayList<String> params = new ArrayList<String>();

        String penType = "unknown";
        switch (mSketchPad.getPenType()) {
        case PenStrokePainter.PEN_TYPE_SOLID:
          penType = "solid";
          break;
        case PenStrokePainter.PEN_TYPE_BRUSH:
          penType = "brush";
          break;
        case PenStrokePainter.PEN_TYPE_PENCIL:
          penType = "pencil";
          break;
        case PenStrokePainter.PEN_TYPE_MARKER:
          penType = "marker";
          break;
        }
        params.add(Constants.PARAM_PEN_TYPE);
        params.add(penType);

        // The alpha byte is masked off, so a color of 0xFF336699 is logged as "#336699".
        String penColor = String.format("#%06X",
            0xFFFFFF & mSketchPad.getPenColor());
        params.add(Constants.PARAM_PEN_COLOR);
        params.add(penColor);

        params.add(Constants.PARAM_PEN_WIDTH);
        params.add(String.valueOf((int)mSketchPad.getPenWidth()));

        params.add(Constants.PARAM_PEN_ALPHA);
        params.add(String.valueOf(mSketchPad.getPenAlpha()));

        Util.trackApsalarEvent(Constants.EVENT_CHANGE_PEN_SETTINGS, params.toArray());
      }
    });
    return dialog;
  }

  /**
   * The width bar's maximum is recomputed on each showing: a recommended width of 20 gives a
   * maximum of 30, and a recommended width of 0 or less falls back to 50; both bar values are
   * stored minus their minimums.
   */
  private void preparePenSettingsDialog(Dialog dialog) {
    updatePenPreview(dialog);

    ViewGroup samples = (ViewGroup)dialog.findViewById(R.id.pen_type_samples);
    updatePenSamplesBackground(samples, mSketchPad.getPenType());

    ColorPalette palette = (ColorPalette)dialog.findViewById(R.id.pen_palette);
    palette.selectColor(mSketchPad.getPenColor());

    final int MAX_PEN_WIDTH = 50;
    SeekBar widthSeekbar = (SeekBar)dialog.findViewById(R.id.pen_width_seekbar);
    int maxWidth = MAX_PEN_WIDTH;
    int recommendedWidth = (int)mSketchPad.getRecommendedPenWidth();
    if (recommendedWidth > 0) {
      maxWidth = (int)(1.5*recommendedWidth);
    }
    widthSeekbar.setMax(maxWidth - PenStrokePainter.MIN_WIDTH);
    widthSeekbar.setProgress((int)mSketchPad.getPenWidth() - PenStrokePainter.MIN_WIDTH);

    SeekBar alphaSeekbar = (SeekBar)dialog.findViewById(R.id.pen_alpha_seekbar);
    alphaSeekbar.setMax(223);
    alphaSeekbar.setProgress(mSketchPad.getPenAlpha() - PenStrokePainter.MIN_ALPHA);

    Button doneButton = (Button)dialog.findViewById(R.id.done_button);
    doneButton.setTypeface(mApplication.getTypeface());
    Util.setGradient(this, doneButton,
        R.color.yellow_text_gradient_top, R.color.yellow_text_gradient_bottom);
    // The Done button cancels the dialog, taking the same path as Back.
    doneButton.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        dialog.cancel();
      }
    });
  }

  // Loads and plays the sound file.
  private void loadAndPlayPronunciation() {
    // A new task is created on each call, since an AsyncTask instance can be executed only once.
    LoadAndPlaySound task = new LoadAndPlaySound();
    task.execute();
  }

  public void onSoundButtonClicked(View view) {
    Util.trackApsalarEvent(Constants.EVENT_CLICK_SOUND_BUTTON);
    playPronunciation(true);
  }

  /**
   * The timer runs playPronunciation on its own thread, not the UI thread.
   */
  private void playPronunciationOnDelay() {
    final TimerTask task = new TimerTask() {
      public void run() {
        playPronunciation(false);
      }
    };
    Timer timer = new Timer();
    timer.schedule(task, PRONUNCIATION_DELAY);
  }

  private void playPronunciation(boolean employSoundPoolTimer) {
    // A press of the sound button plays regardless of the sound setting; delayed automatic plays
    // follow FIELD_SOUND_ENABLED, which defaults to true.
    boolean soundEnabled = true;
    if (!employSoundPoolTimer) {
      SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);
      soundEnabled = settings.getBoolean(Constants.FIELD_SOUND_ENABLED, true);
    }
    if (soundEnabled) {
      // The path is "<workbook>/<soundFile>".
      String soundPath = mWorkbookName + "/" + mCharacter.soundFile;
      mSoundController.play(soundPath, 1.0f, 0);
    }
  }

  /**
   * The generic String types are unused; doInBackground loads the sound off the UI thread and
   * returns null.
   */
  private class LoadAndPlaySound extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
      mSoundController.load(CharacterActivity.this, mWorkbookName, mCharacter.soundFile);
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        // On API levels below 8 the sound is played on a timer once loaded.
        playPronunciationOnDelay();
      }
    }

  }

  // Delay between finishing the last stroke and showing the
  // 'character finished' dialog.
  private static final long FINISHED_DIALOG_DELAY = 300;

  // Delay before a requested pronunciation plays.
  private static final long PRONUNCIATION_DELAY = 200;

}
