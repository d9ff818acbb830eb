/*
 * Builds the registration step from its arguments, fills the form from the stored preference, and
 * sends both Skip and Next through one click listener. Next runs its checks in a fixed order and
 * stops at the first alert. Only when every check passes does it write the inputs into the same
 * UserPreference object it was given and add this step's reward to the score. Either button then
 * opens AskCategoryV2 in home_container with the preference, the score list, the new score and the
 * password, which stays empty on Skip.
 */
package com.dalbero.tvdshop.fragments.ask;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbero.library.validations.InputFilterManager;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.fragments.TVDFragment;

import java.util.Calendar;

/**
 * Registration step of the questionnaire, between the income and category steps. Next checks the
 * email, password, names and birth month/year, puts them into the preference, adds scoreList[3]
 * and hands the password to AskCategoryV2, which registers once the preference is saved. Skip
 * clears the email, so no account is registered.
 */
public class AskRegisterFragment extends TVDFragment {

    /**
     * Argument keys written by newInstance and read back by loadArguments, so a change to one side
     * must also be made on the other.
     */
    private static String KEY_PREFERENCE = "pref";
    private static String KEY_SCORE_LIST = "score_list";
    private static String KEY_SCORE = "score";

    /**
     * Index 0 is the spinner prompt, so index n names month n and the selected position is stored
     * as the month number without conversion.
     */
    private static String[] MONTHS = {"เดือน", "มกราคม", "กุมภาพันธ์", "มีนาคม", "เมษายน", "พฤษภาคม", "มิถุนายน",
            "กรกฎาคม", "สิงหาคม", "กันยายน", "ตุลาคม", "พฤศจิกายน", "ธันวาคม"};
    /**
     * Number of years offered after the prompt, counting back from the current year: with current
     * year Y the list runs Y, Y-1, down to Y-99.
     */
    private static int YEAR_COUNT = 100;

    private UserPreference userPreference;
    /**
     * One reward per questionnaire step. Index 3 is this step's, and the whole array is summed for
     * the maximum, so it needs at least four entries.
     */
    private int[] scoreList;
    /**
     * Score collected on the earlier steps, before this step's reward is added.
     */
    private int score;

    public static AskRegisterFragment newInstance(UserPreference userPreference, int[] scoreList, int score) {
        AskRegisterFragment f = new AskRegisterFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_PREFERENCE, userPreference);
        args.putIntArray(KEY_SCORE_LIST, scoreList);
        args.putInt(KEY_SCORE, score);
        f.setArguments(args);
        return f;
    }

    /**
     * Called from onCreateView, so a fragment made without newInstance fails here with a
     * RuntimeException. A missing score key reads as 0.
     */
    private void loadArguments() {
        if (getArguments() == null) {
            throw new RuntimeException(getClass().getName() + " arguments is null");
        }
        userPreference = (UserPreference) getArguments().getSerializable(KEY_PREFERENCE);
        scoreList = getArguments().getIntArray(KEY_SCORE_LIST);
        score = getArguments().getInt(KEY_SCORE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_ask_register, container, false);
        loadArguments();

        Application.applyText((TextView) root.findViewById(R.id.ask_header), Application.register_text);
        TextView scoreView = root.findViewById(R.id.score_reward);
        TextView currentScoreView = root.findViewById(R.id.score_current);
        scoreView.setText(Html.fromHtml("<font color='#e41480'>" + scoreList[3] + "</font>"), TextView.BufferType.SPANNABLE);
        // Shows the score against the maximum, which is the sum of all rewards: scoreList {10, 10,
        // 20, 30, 30} with score 20 shows 20/100.
        currentScoreView.setText(Html.fromHtml("<font color='#00aef3'>คะแนนปัจจุบัน </font><font color='#e41480'>" + score + "</font><font color='#00aef3'>/" + countMaxScore() + " คะแนน</font>"), TextView.BufferType.SPANNABLE);

        final EditText email = root.findViewById(R.id.register_email);
        final EditText password = root.findViewById(R.id.register_password);
        final EditText passwordConfirm = root.findViewById(R.id.register_password_confirm);
        final EditText firstName = root.findViewById(R.id.register_first_name);
        final EditText lastName = root.findViewById(R.id.register_last_name);
        final Spinner dobMonth = root.findViewById(R.id.register_dob_month);
        final Spinner dobYear = root.findViewById(R.id.register_dob_year);

        // Filled from the preference so that coming back to this step shows what was entered
        // before.
        email.setText(userPreference.getEmail());
        firstName.setText(userPreference.getFirstName());
        lastName.setText(userPreference.getLastName());

        // Position 0 of both spinners is the unselected prompt. Month positions are the month
        // numbers; years run back from the current one.
        dobMonth.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_small_text, MONTHS));
        // Read once and captured by the listener, so the year list and the position-to-year
        // conversion in onClick use the same year.
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String[] years = new String[YEAR_COUNT + 1];
        years[0] = "ปี";
        for (int i = 1; i <= YEAR_COUNT; i++) {
            // Position i holds currentYear - i + 1: position 1 is the current year and position
            // 100 is currentYear - 99.
            years[i] = String.valueOf(currentYear - i + 1);
        }
        dobYear.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_small_text, years));
        // A stored month outside 1..12, such as an unset 0, leaves the prompt selected.
        if (userPreference.getDobMonth() > 0 && userPreference.getDobMonth() < MONTHS.length) {
            dobMonth.setSelection(userPreference.getDobMonth());
        }
        if (userPreference.getDobYear() > currentYear - YEAR_COUNT && userPreference.getDobYear() <= currentYear) {
            // Inverse of the list formula: a stored year of currentYear - 5 selects position 6. A
            // year outside the 100 listed leaves the prompt selected.
            dobYear.setSelection(currentYear - userPreference.getDobYear() + 1);
        }

        final Button skipButton = root.findViewById(R.id.skip_button);
        Button nextButton = root.findViewById(R.id.next_button);
        // One listener serves both buttons, and comparing the clicked view with skipButton picks
        // the branch.
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextScore;
                // Stays empty on Skip, so AskCategoryV2 receives an empty password.
                String passwordInput = "";

                if (v != skipButton) {
                    String emailInput = email.getText().toString().trim();
                    // The password is not trimmed, so leading or trailing spaces reach
                    // validatePassword and the confirmation check exactly as typed.
                    passwordInput = password.getText().toString();
                    String firstNameInput = firstName.getText().toString().trim();
                    String lastNameInput = lastName.getText().toString().trim();

                    // The first failure is the one shown.
                    if (!isValid(InputFilterManager.validateEmail(emailInput), Application.alert_validate_email_min_length,
                            Application.alert_validate_email_max_length, Application.alert_validate_email_format)) {
                        return;
                    }
                    if (!isValid(InputFilterManager.validatePassword(passwordInput), Application.alert_validate_password_min_length,
                            Application.alert_validate_password_max_length, Application.alert_validate_password_format)) {
                        return;
                    }
                    if (!passwordInput.equals(passwordConfirm.getText().toString())) {
                        Application.getInstance().alertValidation(Application.alert_validate_password_not_match, Application.alert_button_ok);
                        return;
                    }
                    if (!isValid(InputFilterManager.validateFirstName(firstNameInput), Application.alert_validate_first_name_min_length,
                            Application.alert_validate_first_name_max_length, Application.alert_validate_first_name_format)) {
                        return;
                    }
                    if (!isValid(InputFilterManager.validateLastName(lastNameInput), Application.alert_validate_last_name_min_length,
                            Application.alert_validate_last_name_max_length, Application.alert_validate_last_name_format)) {
                        return;
                    }
                    // Position 0 of either spinner is the prompt, so both spinners must be moved
                    // off it.
                    if (dobMonth.getSelectedItemPosition() == 0 || dobYear.getSelectedItemPosition() == 0) {
                        alert(Application.getInstance().getText("alert_header"), "กรุณาระบุเดือนและปีเกิด", "ตกลง");
                        return;
                    }

                    // The preference is written only after every check has passed, so a rejected
                    // attempt leaves it unchanged.
                    userPreference.setEmail(emailInput);
                    userPreference.setFirstName(firstNameInput);
                    userPreference.setLastName(lastNameInput);
                    userPreference.setDobMonth(dobMonth.getSelectedItemPosition());
                    // Converts the year position back with the same formula used to build the
                    // list; for example, position 6 gives currentYear - 5.
                    userPreference.setDobYear(currentYear - dobYear.getSelectedItemPosition() + 1);
                    // Next adds this step's reward, while Skip passes the score on unchanged.
                    nextScore = score + scoreList[3];
                } else {
                    // Without an email AskCategoryV2 only saves the preference.
                    userPreference.setEmail("");
                    nextScore = score;
                }

                AskCategoryV2 f = AskCategoryV2.newInstance(userPreference, scoreList, nextScore, passwordInput);
                replaceFragment(f, R.id.home_container, true);
            }
        };
        skipButton.setOnClickListener(buttonOnClickListener);
        nextButton.setOnClickListener(buttonOnClickListener);

        // The back arrow is scaled like the other steps' arrows.
        int margin = (int) getResources().getDimension(R.dimen.ask_gender_margin);
        // Takes the usable width (screen width less one margin on each side) and divides it by
        // 721, then scales the 32 by 51 arrow by that factor. For example, a 1080 px screen with
        // 20 px margins gives 1040 / 721 ≈ 1.44 and a 46 by 73 px arrow.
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

        return root;
    }

    /**
     * Shows the alert for a failed check and returns false, or returns true when the result is
     * none of TOO_SHORT, TOO_LONG and BAD_FORMAT.
     */
    private boolean isValid(int result, String minLengthId, String maxLengthId, String formatId) {
        String messageId;
        if (result == InputFilterManager.TOO_SHORT) {
            messageId = minLengthId;
        } else if (result == InputFilterManager.TOO_LONG) {
            messageId = maxLengthId;
        } else if (result == InputFilterManager.BAD_FORMAT) {
            messageId = formatId;
        } else {
            return true;
        }
        // Shows the message for whichever limit failed, so one call serves all four validated
        // fields.
        Application.getInstance().alertValidation(messageId, Application.alert_button_ok);
        return false;
    }

    /**
     * Maximum reachable score, the sum of every step's reward; an empty list gives 0.
     */
    private int countMaxScore() {
        int maxScore = 0;
        for (int i = 0; i < scoreList.length; i++)
            maxScore += scoreList[i];

        return maxScore;
    }
}
