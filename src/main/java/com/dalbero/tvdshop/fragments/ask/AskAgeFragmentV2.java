/*
 * Shows the age-range question of a sign-up questionnaire and passes the answer on to the income
 * question. The arguments carry the shared UserPreference, a list of rewards per step and the
 * score earned so far, and onCreateView loads them before it builds one tappable text view per age
 * range. Tapping a range highlights it, stores its index in the preference and shows the base
 * score plus scoreList[1]. updateScore redraws the reward and the running total. Next needs a
 * chosen range and forwards the shown score, while skip clears the range and forwards only the
 * base score.
 */
package com.dalbero.tvdshop.fragments.ask;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.library.customviews.HookTextView;
import com.dalbero.library.customviews.ViewEventListener;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.fragments.TVDFragment;

public class AskAgeFragmentV2 extends TVDFragment {

    private static String KEY_PREFERENCE = "pref";
    private static String KEY_SCORE_LIST = "score_list";
    private static String KEY_SCORE = "score";

    /**
     * Holds the reward for each questionnaire step: index 1 is this step's reward, and the sum of
     * all entries is the displayed maximum.
     */
    private int[] scoreList;
    private UserPreference userPreference;

    private TextView scoreView;
    private TextView currentScoreView;
    /**
     * Holds the score earned before this step, as passed in, and is never changed here, so
     * choosing a range again cannot add the reward twice.
     */
    private int score;
    private int margin;
    /**
     * Holds the score that is displayed and forwarded on next: equal to score until a range is
     * chosen, then score + scoreList[1].
     */
    private int showingScore;

    /**
     * Indexed by position in the age-range list; entry 0 stays null because the build loop starts
     * at 1.
     */
    private TextView[] choices;

    /**
     * Packs the preference, reward list and base score into the fragment's arguments so they
     * survive re-creation; loadArguments reads them back under the same keys.
     */
    public static AskAgeFragmentV2 newInstance(UserPreference userPreference, int[] scoreList, int score) {
        AskAgeFragmentV2 f = new AskAgeFragmentV2();

        Bundle args = new Bundle();
        args.putSerializable(KEY_PREFERENCE, userPreference);
        args.putIntArray(KEY_SCORE_LIST, scoreList);
        args.putInt(KEY_SCORE, score);
        f.setArguments(args);
        return f;
    }

    private void loadArguments() {
        if (getArguments() == null) {
            // Fails fast when the fragment was built without newInstance, since the listeners and
            // updateScore all read the loaded fields.
            throw new RuntimeException(getClass().getName() + " arguments is null");
        }
        userPreference = (UserPreference) getArguments().getSerializable(KEY_PREFERENCE);
        scoreList = getArguments().getIntArray(KEY_SCORE_LIST);
        score = getArguments().getInt(KEY_SCORE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_ask_age_v2, container, false);

        scoreView = root.findViewById(R.id.score_reward);
        currentScoreView = root.findViewById(R.id.score_current);

        // Must run before showingScore is seeded and before any listener or updateScore reads
        // scoreList or userPreference.
        loadArguments();
        showingScore = score;

        margin = (int) getResources().getDimension(R.dimen.ask_gender_margin);

        HookTextView askHeader = root.findViewById(R.id.ask_header);
        final Paint linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.blue));
        linePaint.setStrokeWidth(2);

        askHeader.setEventListener(new ViewEventListener() {
            @Override
            public boolean onDraw(View view, Canvas canvas) {
                TextView textView = (TextView) view;

                textView.measure(0, 0);
                // Centres the header on the screen width, not on the view: with a 1080 px screen
                // and a 400 px measured text width, startX = 540 - 200 = 340.
                int startX = (int) ((getScreenSize().x / 2.0f) - (textView.getMeasuredWidth() / 2.0f));

                Rect bounds = new Rect();
                textView.getPaint().getTextBounds(textView.getText().toString(), 0, textView.length(), bounds);
                textView.getPaint().setColor(getResources().getColor(R.color.blue));
                // bounds.height() - bounds.bottom equals -bounds.top, so the tallest glyph touches
                // the top edge; for a top of -30 and a bottom of 8 the baseline lands at y 30.
                canvas.drawText(textView.getText().toString(), startX, bounds.height() - bounds.bottom, textView.getPaint());

                return false;
            }
        });

        ViewGroup mainContainerLayout = root.findViewById(R.id.age_main_container);
        TextView ageTextModel = root.findViewById(R.id.age_text_model);
        // The container's first child is dropped before the choices are appended; ageTextModel is
        // used only for its layout params and text colours.
        mainContainerLayout.removeViewAt(0);

        View.OnClickListener ageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only children that carry a tag, which are the age choices, are reset to
                // transparent and pink, so only the tapped choice ends up highlighted.
                ViewGroup vg = (ViewGroup) v.getParent();
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child.getTag() != null) {
                        child.setBackgroundColor(Color.TRANSPARENT);
                        ((TextView) child).setTextColor(getResources().getColor(R.color.pink));
                    }
                }

                v.setBackgroundColor(getResources().getColor(R.color.pink_active));
                // The tag is the choice's index into the age-range list, so the stored value is 1
                // or more once a range is picked.
                userPreference.setAgeRange((Integer) v.getTag());

                // Every range earns the same reward, and it is computed from the base score each
                // time.
                showingScore = score + scoreList[1];
                ((TextView) v).setTextColor(Color.WHITE);
                updateScore();
            }
        };

        String[] ageRanges = Application.getInstance().getAgeRangeList();
        choices = new TextView[ageRanges.length];

        for (int i = 1; i < ageRanges.length; i++) {
            String ageText = ageRanges[i];
            TextView tv = new TextView(getActivity());
            // Every choice shares the model's LayoutParams object, with its width set to 60% of
            // the screen width, e.g. 648 px on a 1080 px screen.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ageTextModel.getLayoutParams();
            lp.width = (int) (0.6f * getScreenSize().x);
            tv.setLayoutParams(lp);
            tv.setText(ageText.replace(" ", "  "));
            tv.setTag(i);
            tv.setTextColor(ageTextModel.getTextColors());
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_choice_item));
            tv.setOnClickListener(ageClickListener);

            choices[i] = tv;
            mainContainerLayout.addView(tv);
        }

        Button skipButton = root.findViewById(R.id.skip_button);
        Button nextButton = root.findViewById(R.id.next_button);
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextScore;
                // On next, an age range of 0 means nothing was chosen, so it alerts and stays on
                // this screen; on skip, the range is reset to 0 and only the base score moves on.
                if (v != skipButton) {
                    nextScore = showingScore;
                    if (userPreference.getAgeRange() == 0) {
                        alert(Application.getInstance().getText("alert_header"), "กรุณาระบุช่วงอายุ", "ตกลง");
                        return;
                    }
                } else {
                    userPreference.setAgeRange(0);
                    nextScore = score;
                }

                AskIncomeFragment f = AskIncomeFragment.newInstance(userPreference, scoreList, nextScore);
                replaceFragment(f, R.id.home_container, true);
            }
        };
        skipButton.setOnClickListener(buttonOnClickListener);
        nextButton.setOnClickListener(buttonOnClickListener);

        updateScore();

        // Scales the back-button hit area with the content width: for a 1080 px screen and a 40 px
        // margin, (1080 - 80) / 721 ≈ 1.39, giving about 44 × 70 px.
        float scaleFactor = (float) (getScreenSize().x - (margin * 2)) / 721.0f;
        View pressArea = root.findViewById(R.id.back_button);
        pressArea.getLayoutParams().width = (int) (32 * scaleFactor);
        pressArea.getLayoutParams().height = (int) (51 * scaleFactor);
        pressArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // choices are indexed by age range, the same value used as each view's tag
        if (userPreference.getAgeRange() != 0)
            ageClickListener.onClick(choices[userPreference.getAgeRange()]);

        return root;
    }

    private void updateScore() {
        // Shows this step's reward and the running total over the sum of all rewards; e.g.
        // scoreList {10, 20, 30} with showingScore 20 reads 20/60.
        scoreView.setText(Html.fromHtml("<font color='#e41480'>" + scoreList[1] + "</font>"), TextView.BufferType.SPANNABLE);
        currentScoreView.setText(Html.fromHtml("<font color='#00aef3'>คะแนนปัจจุบัน </font><font color='#e41480'>" + showingScore + "</font><font color='#00aef3'>/" + countMaxScore() + " คะแนน</font>"), TextView.BufferType.SPANNABLE);
    }

    private int countMaxScore() {
        int maxScore = 0;
        for (int i = 0; i < scoreList.length; i++)
            maxScore += scoreList[i];

        return maxScore;
    }
}
