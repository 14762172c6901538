/*
 * Shows the result dialog after a character is written: the user's strokes, a feedback line, up to
 * three stars for the score, the character's meaning, and buttons to retry or move on. Everything
 * shown comes from the Intent extras, and the strokes are replayed in a square PenStrokesView
 * whose side is the sketch pad width sent by the caller. Each button ends the activity with a
 * result code (reload, next, or hide stroke numbers) for the calling activity to act on. Some
 * layouts lack the character title and meaning views, so those are set only when found.
 */
package com.norvanex.write;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvanex.common.Constants;
import com.norvanex.common.Util;
import com.norvanex.library.PenStroke;
import com.norvanex.library.PenStrokesView;

import java.util.List;

public class CharacterFinishedActivity extends Activity {
    private boolean mNextButtonClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_character_finished);

        MonkeyWriteApplication application = (MonkeyWriteApplication)getApplication();
        Intent intent = getIntent();
        // Scores run from 0 to 3; a missing extra counts as 0.
        int score = intent.getIntExtra(Constants.FIELD_SCORE, 0);
        String characterMeaning = intent.getStringExtra(Constants.FIELD_MEANING);
        boolean thirdStarDisabled = intent.getBooleanExtra(Constants.FIELD_DISABLE_THIRD_STAR, false);
        final boolean isLastCharacter = intent.getBooleanExtra(Constants.FIELD_IS_LAST_CHARACTER, false);

        List<PenStroke> strokes = (List<PenStroke>)intent.getSerializableExtra(Constants.FIELD_PEN_STROKES);
        // A missing width gives -1, which addView reads as MATCH_PARENT, so the strokes view then
        // fills the container in both directions.
        int strokesViewWidth = intent.getIntExtra(Constants.FIELD_SKETCH_PAD_WIDTH, -1);

        ViewGroup container = (ViewGroup) findViewById(R.id.pen_strokes_container);
        PenStrokesView strokesView = new PenStrokesView(this);
        strokesView.setBackgroundResource(R.color.sketch_pad_background);
        strokesView.setPenStrokes(strokes);
        container.addView(strokesView, strokesViewWidth, strokesViewWidth);

        TextView title = (TextView)findViewById(R.id.title);

        // A score outside 0 to 3 leaves the layout's default title text.
        switch (score) {
            case 0:
                title.setText(R.string.zero_stars_feedback);
                break;
            case 1:
                title.setText(R.string.one_star_feedback);
                break;
            case 2:
                title.setText(R.string.two_stars_feedback);
                break;
            case 3:
                title.setText(R.string.three_stars_feedback);
                break;
        }

        TextView characterTitle = (TextView)findViewById(R.id.character_title);
        if (characterTitle != null) {
            characterTitle.setText(characterMeaning);
            Util.setGradient(this, characterTitle, R.color.scorched_paper_top,
                R.color.scorched_paper_bottom);
        }

        TextView characterMeaningView = (TextView)findViewById(R.id.character_meaning);
        if (characterMeaningView != null) {
            String keyMeaning = getString(R.string.meaning);
            String text = getString(R.string.key_value_template, keyMeaning, characterMeaning);
            characterMeaningView.setText(text);
        }

        final View clearButton = findViewById(R.id.clear_button);
        // With a nonzero score the next button sits beside the clear button, so clear gets the
        // left-half background. With a score of 0 it stands alone and gets the full background.
        clearButton.setBackgroundResource(score > 0 ?
            R.drawable.button_left_background : R.drawable.button_background);

        final TextView nextButton = (TextView)findViewById(R.id.next_button);
        nextButton.setVisibility(score > 0 ? View.VISIBLE : View.GONE);
        // On the last character the button shows the done icon, sized by its own dimension below.
        nextButton.setText(isLastCharacter ? R.string.icon_done : R.string.icon_next);

        int nextButtonTextResId = isLastCharacter ? R.dimen.finished_dialog_icon_done_text_size :
            R.dimen.finished_dialog_icon_text_size;
        int textSize = getResources().getDimensionPixelSize(nextButtonTextResId);
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        ImageView star1 = (ImageView)findViewById(R.id.star1);
        ImageView star2 = (ImageView)findViewById(R.id.star2);
        ImageView star3 = (ImageView)findViewById(R.id.star3);
        // Each star is filled once the score reaches its position. For example, a score of 2 fills
        // stars 1 and 2 and leaves star 3 empty.
        star1.setImageResource(score >= 1 ? R.drawable.star : R.drawable.star_empty);
        star2.setImageResource(score >= 2 ? R.drawable.star : R.drawable.star_empty);
        star3.setImageResource(score >= 3 ? R.drawable.star : R.drawable.star_empty);

        // The overlay on the third star and its explanation are shown or hidden together.
        int disabledVisibility = thirdStarDisabled ? View.VISIBLE : View.GONE;
        View disable = findViewById(R.id.star3_disabled);
        disable.setVisibility(disabledVisibility);

        View disabledExplanation = findViewById(R.id.star3_disabled_explanation);
        disabledExplanation.setVisibility(disabledVisibility);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                case R.id.clear_button:
                    Util.trackApsalarEvent(Constants.EVENT_CLICK_FINISH_DIALOG_RESTART_BUTTON);
                    setResult(Constants.RESULT_RELOAD);
                    finish();
                    break;
                case R.id.next_button:
                    // Stops a second tap from delivering RESULT_NEXT again before the activity has
                    // finished.
                    if (!mNextButtonClicked) {
                        mNextButtonClicked = true;
                        Util.trackApsalarEvent(isLastCharacter ?
                            Constants.EVENT_CLICK_FINISH_DIALOG_DONE_BUTTON :
                            Constants.EVENT_CLICK_FINISH_DIALOG_NEXT_BUTTON);
                        setResult(Constants.RESULT_NEXT);
                        finish();
                    }
                    break;
                case R.id.star3_disabled_explanation:
                    Util.trackApsalarEvent(Constants.EVENT_CLICK_FINISH_DIALOG_EXPLANATION);
                    setResult(Constants.RESULT_HIDE_STROKE_NUMBERS);
                    finish();
                    break;
                }
            }
        };

        //
        // Common post-creation work.
        //
        int[] characterFinishedTextViewIds = new int[] {
            R.id.character_title,
            R.id.character_meaning,
            R.id.title,
            R.id.star3_disabled_explanation
        };
        // Views missing from the layout are skipped, as in the null checks above; only the main
        // title also gets the yellow gradient.
        for (int i = 0; i < characterFinishedTextViewIds.length; i++) {
            TextView textView = (TextView)findViewById(characterFinishedTextViewIds[i]);
            if (textView != null) {
                textView.setTypeface(application.getTypeface());
                if (textView.getId() == R.id.title) {
                    Util.setGradient(this, textView, R.color.yellow_text_gradient_top,
                        R.color.yellow_text_gradient_bottom);
                }
            }
        }

        int[] finishedDialogActionViewIds = new int[] {
            R.id.star3_disabled_explanation,
            R.id.clear_button,
            R.id.next_button,
        };
        // Each view in this list is assumed to be in the layout, since the listener is set without
        // a null check.
        for (int viewId : finishedDialogActionViewIds) {
            findViewById(viewId).setOnClickListener(clickListener);
        }
    }
}
