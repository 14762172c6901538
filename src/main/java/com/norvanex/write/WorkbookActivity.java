/*
 * Shows one workbook's characters in a grid and summarises the user's scores for them. onCreate
 * takes the workbook name from the second path segment of the launch URI and resolves it to an
 * authority, then loads the characters from the application. A missing or empty list brings up a
 * not-found dialog that finishes the activity; otherwise a first-time language choice may be
 * offered. A third segment jumps straight to that character. onResume reloads the characters and
 * recomputes the score summary, shown in a score card or, when the layout has none, by switching
 * the header between the description and the average score.
 */
package com.norvanex.write;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvanex.common.Constants;
import com.norvanex.common.Util;
import com.norvanex.common.Workbook;

import java.util.List;

public class WorkbookActivity extends Activity implements AdapterView.OnItemClickListener {
  /**
   * Stays null when the URI has no workbook segment; analytics, metadata and character refreshes
   * are then skipped.
   */
  private String mAuthority = null;
  private WorkbookAdapter mAdapter = null;
  private GridView mCharacters;

  private TextView mTitle;
  private TextView mDescription;
  private TextView mBackToBookshelfButton;

  /**
   * Set by refreshScoreCard only when the grid has items; until then it stays 0.0.
   */
  private double mAverageScore = 0.0;

  private MonkeyWriteApplication mApplication;

  /**
   * Null when the current layout has no score_card view; the code then shows the score through the
   * header instead.
   */
  private View mScoreCard;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.workbook);

    mApplication = (MonkeyWriteApplication) getApplication();

    mTitle = (TextView) findViewById(R.id.title);
    mDescription = (TextView) findViewById(R.id.description);
    mBackToBookshelfButton = (TextView) findViewById(R.id.back_button);
    mCharacters = (GridView) findViewById(R.id.characters_grid);
    mScoreCard = findViewById(R.id.score_card);

    // For a path /workbooks/basics/x the segments are [workbooks, basics, x], so workbookName is
    // "basics" and, because there are three segments, the character "basics/x" is opened at the
    // end.
    boolean success = false;
    List<String> segments = null;
    Uri uri = getIntent().getData();
    if (uri != null) {
      segments = uri.getPathSegments();
    }

    List<String> characters = null;
    String workbookName = null;
    if (segments != null) {
      if (segments.size() > 1) {
        workbookName = segments.get(1);
        // Rewrites this activity's own data URI down to the workbook level, so later reads of the
        // intent no longer carry the character segment.
        getIntent().setData(Uri.parse("http://www.brushstrokes.example/workbooks/" + workbookName));
        mAuthority = Workbook.getAuthority(workbookName);
        characters = mApplication.getCharacters(mAuthority);
      }
    }

    // Success needs a non-empty list. An empty but non-null list still gets an adapter below, so
    // the grid is empty behind the not-found dialog.
    if (characters != null && characters.size() > 0) {
      success = true;
    }

    addMetadata();

    if (!success) {
      showDialog(R.id.dialog_workbook_not_found);
    } else if (mApplication.shouldShowLanguageDialog(mAuthority)) {
      showDialog(R.id.dialog_choose_language);
    }

    if (characters != null) {
      mAdapter = new WorkbookAdapter(this, R.layout.workbook_cell, characters);
      mCharacters.setOnItemClickListener(this);
      mCharacters.setAdapter(mAdapter);
    }

    int[] textViewIds = { R.id.title, R.id.description };
    for (int id : textViewIds) {
      TextView tv = (TextView) findViewById(id);
      tv.setTypeface(mApplication.getTypeface());
      Util.setGradient(mApplication, tv, R.color.scorched_paper_top, R.color.scorched_paper_bottom);
    }

    if (mBackToBookshelfButton != null) {
      mBackToBookshelfButton.setTypeface(mApplication.getTypeface());
      Util.setGradient(this, mBackToBookshelfButton, R.color.yellow_text_gradient_top,
          R.color.yellow_text_gradient_bottom);
    }

    if (segments != null) {
      if (segments.size() == 3) {
        // Character codes take the form "workbookName/segment", the same form goToCharacter
        // appends to the workbooks URI.
        goToCharacter(workbookName + "/" + segments.get(2));
      }
    }
  }

  /** Cycle back and forth between the description and the average score. */
  public void cycleHeader(View view) {
    if (mScoreCard == null) {
      if (mBackToBookshelfButton.getVisibility() == View.VISIBLE) {
        mBackToBookshelfButton.setVisibility(View.GONE);
        mDescription.setVisibility(View.VISIBLE);

        String title = (String) mTitle.getTag();
        mTitle.setText(title);
      } else {
        mBackToBookshelfButton.setVisibility(View.VISIBLE);
        mDescription.setVisibility(View.GONE);
        mTitle.setText(getString(R.string.average_score, mAverageScore));
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mAuthority != null) {
      String workbookName = Workbook.getWorkbookName(mAuthority);
      Util.trackApsalarEvent(Constants.EVENT_WORKBOOK_ACTIVITY, Constants.PARAM_WORKBOOK_NAME,
          workbookName);
      String uri = "http://www.brushstrokes.example/workbooks/" + workbookName;
      Util.leaveBreadcrumb(uri);
    }

    refreshCharacters();
    refreshScoreCard();
  }

  /**
   * Replaces the adapter's contents with a fresh list from the application; skipped while either
   * the adapter or the authority is null.
   */
  private void refreshCharacters() {
    if (mAdapter != null && mAuthority != null) {
      List<String> characters = mApplication.getCharacters(mAuthority);
      mAdapter.clear();
      for (String character : characters) {
        mAdapter.add(character);
      }
    }
  }

  /**
   * Inner receiver so that it can call refreshCharacters on the enclosing activity when a
   * broadcast arrives.
   */
  public class RefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshCharacters();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    String code = (String) mCharacters.getItemAtPosition(position);
    CharacterData character = mApplication.getCharacter(code);
    // Clicks on locked characters are ignored.
    if (!character.locked) {
      goToCharacter(code);
    }
  }

  private void goToCharacter(String code) {
    String uriString = "http://www.brushstrokes.example/workbooks/" + code;
    Uri uri = Uri.parse(uriString);

    Intent intent = new Intent();
    intent.setClass(this, CharacterActivity.class);

    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing character screen in the task and clears the
    // activities above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    intent.setData(uri);
    startActivity(intent);
  }

  /**
   * The title is also kept in the view's tag, so cycleHeader can put it back after showing the
   * average score there.
   */
  private void addMetadata() {
    if (mAuthority == null) {
      return;
    }

    String workbookName = Workbook.getWorkbookName(mAuthority);
    Bookshelf bookshelf = mApplication.getBookshelf();
    WorkbookData workbook = bookshelf.getWorkbook(workbookName);
    if (workbook != null) {
      mTitle.setText(workbook.title);
      mTitle.setTag(workbook.title);
      mDescription.setText(workbook.summary);
    }
  }

  /**
   * Sums the scores and counts the stars from the integer part of each score. The first character
   * whose score truncates to zero marks the workbook incomplete and stops the loop. The average
   * divides by the full grid count n: scores 3.0, 2.5 and 1.2 give stars 3, 2 and 1 and an average
   * of 6.7 / 3 ≈ 2.23.
   */
  private void refreshScoreCard() {
    boolean complete = true;
    double totalScore = 0.0;
    int oneStarCount = 0;
    int twoStarsCount = 0;
    int threeStarsCount = 0;
    int n = mCharacters.getCount();
    for (int i = 0; i < n; ++i) {
      String code = (String) mCharacters.getItemAtPosition(i);
      CharacterData character = mApplication.getCharacter(code);
      totalScore += character.score;

      int stars = (int) character.score;

      if (stars <= 0) {
        complete = false;
        break;
      }

      switch (stars) {
        case 1:
          ++oneStarCount;
          break;

        case 2:
          ++twoStarsCount;
          break;

        case 3:
          ++threeStarsCount;
          break;
      }
    }

    if (n > 0) {
      mAverageScore = totalScore / n;
    }

    // Without a score card, a complete workbook hides the back button first, so that cycleHeader
    // takes its hidden-button branch and shows the average score. The info button appears only
    // when the workbook is complete.
    if (mScoreCard == null) {
      if (complete) {
        mBackToBookshelfButton.setVisibility(View.GONE);
        cycleHeader(null);
      }

      findViewById(R.id.info_button).setVisibility(complete ? View.VISIBLE : View.GONE);
      return;
    }

    if (!complete) {
      mScoreCard.setVisibility(View.GONE);
      return;
    }

    mScoreCard.setVisibility(View.VISIBLE);

    TextView scoreCardTitle = (TextView) findViewById(R.id.score_card_title);
    scoreCardTitle.setTypeface(mApplication.getTypeface());
    scoreCardTitle.setText(getString(R.string.average_score, mAverageScore));

    // Show percentage on the progress bar.
    int max = Math.max(oneStarCount, Math.max(twoStarsCount, threeStarsCount));
    final float conversionRate;
    if (max == 0) {
      conversionRate = 1;
    } else {
      conversionRate = 100 / max;
    }

    View view = mScoreCard.findViewById(R.id.score_card_star3);
    TextView tv = (TextView) view.findViewById(R.id.score_count);
    tv.setTypeface(mApplication.getTypeface());
    tv.setText(String.valueOf(threeStarsCount));
    ProgressBar bar = (ProgressBar) view.findViewById(R.id.score_bar);
    bar.setProgress((int) (threeStarsCount * conversionRate));

    view = mScoreCard.findViewById(R.id.score_card_star2);
    // The three rows share one layout; hiding star views leaves two stars in this row and one in
    // the next.
    view.findViewById(R.id.star3).setVisibility(View.GONE);
    tv = (TextView) view.findViewById(R.id.score_count);
    tv.setTypeface(mApplication.getTypeface());
    tv.setText(String.valueOf(twoStarsCount));
    bar = (ProgressBar) view.findViewById(R.id.score_bar);
    bar.setProgress((int) (twoStarsCount * conversionRate));

    view = mScoreCard.findViewById(R.id.score_card_star1);
    view.findViewById(R.id.star3).setVisibility(View.GONE);
    view.findViewById(R.id.star2).setVisibility(View.GONE);
    tv = (TextView) view.findViewById(R.id.score_count);
    tv.setTypeface(mApplication.getTypeface());
    tv.setText(String.valueOf(oneStarCount));
    bar = (ProgressBar) view.findViewById(R.id.score_bar);
    bar.setProgress((int) (oneStarCount * conversionRate));
  }

  /** Returns to the bookshelf. */
  public void backToBookshelf(View view) {
    Util.trackApsalarEvent(Constants.EVENT_CLICK_SCORE_CARD_BACK_TO_BOOKSHELF);
    Intent intent = new Intent();
    intent.setClass(this, BookshelfActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    String uriString = "http://www.brushstrokes.example/workbooks/";
    intent.setData(Uri.parse(uriString));
    startActivity(intent);
  }

  /**
   * The language dialog preselects index 0 and cannot be cancelled, so the user must pick an
   * entry, which is then saved in the background. In the not-found dialog, both OK and back cancel
   * it, and the cancel listener then finishes the activity.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    Dialog dialog = null;

    switch (id) {

      case R.id.dialog_choose_language:
        builder.setTitle(R.string.choose_language);
        String[] languages = getResources().getStringArray(R.array.languages_array);
        builder.setSingleChoiceItems(languages, 0, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            new SaveLanguageTask().execute(which);
            dialog.cancel();
          }
        });

        builder.setCancelable(false);
        dialog = builder.create();
        break;

      case R.id.dialog_workbook_not_found:
        builder.setTitle(R.string.workbook_not_found);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        });
        dialog = builder.create();
        break;
    }

    return dialog;
  }

  /**
   * Maps the chosen index to a code, using the same order as the displayed languages_array, and
   * commits it off the UI thread. Afterwards the grid is refreshed only when an entry other than
   * the first was chosen; the toast is always shown.
   */
  private class SaveLanguageTask extends AsyncTask<Integer, Void, Integer> {
    @Override
    protected Integer doInBackground(Integer... params) {
      int which = params[0];
      String[] codes = getResources().getStringArray(R.array.language_codes_array);
      String languageCode = codes[which];
      SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_FILE, MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(Constants.FIELD_LANGUAGE_CODE, languageCode);
      editor.commit();
      return which;
    }

    @Override
    protected void onPostExecute(Integer result) {
      if (result != 0) {
        refreshCharacters();
      }
      Toast.makeText(WorkbookActivity.this, R.string.language_saved_first_time,
          Toast.LENGTH_LONG).show();
    }
  }
}
