/*
 * Asks for an income range by building one tappable TextView per entry of the app's income range
 * list, skipping entry 0. The tapped entry is highlighted and its list index is stored as the
 * income range, with 0 meaning none chosen. The fragment arrives with the score gathered by
 * earlier steps. Choosing adds scoreList[2] to the displayed score, and next or skip hands the
 * preference and a score on to AskRegisterFragment. A back button sized from the screen width
 * calls onBackPressed.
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

public class AskIncomeFragment extends TVDFragment {

	private static String KEY_PREFERENCE = "pref";
	private static String KEY_SCORE = "score";
	private static String KEY_SCORE_LIST = "score_list";
	
	private UserPreference userPreference;
	private TextView[] choices;
	private int margin;
	
	private TextView currentScoreView;
	private TextView scoreView;
	
	/**
	 * This is score plus this step's reward once a choice is made. score keeps the incoming value
	 * so that skip can forward it unchanged.
	 */
	private int showingScore;
	private int score;
	private int[] scoreList;
	
	public static AskIncomeFragment newInstance(UserPreference userPreference, int[] scoreList, int score) {
		AskIncomeFragment frag = new AskIncomeFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_PREFERENCE, userPreference);
		args.putIntArray(KEY_SCORE_LIST, scoreList);
		args.putInt(KEY_SCORE, score);
		frag.setArguments(args);
		return frag;
	}
	
	private void loadArguments() {
		Bundle args = getArguments();
		if (args == null) {
			throw new RuntimeException(this.getClass().getName() + " arguments is null");
		}
		
		userPreference = (UserPreference) args.getSerializable(KEY_PREFERENCE);
		scoreList = args.getIntArray(KEY_SCORE_LIST);
		// If the key is missing, getInt yields 0.
		score = args.getInt(KEY_SCORE);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_ask_income, container, false);
		
		scoreView = rootView.findViewById(R.id.score_reward);
		currentScoreView = rootView.findViewById(R.id.score_current);
		
		loadArguments();
		
		// Until a choice is made, the displayed score equals the carried score.
		showingScore = score;
		margin = (int) getResources().getDimension(R.dimen.ask_gender_margin);

		HookTextView askHeader = rootView.findViewById(R.id.ask_header);
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.blue));
		paint.setStrokeWidth(2);
		askHeader.setEventListener(new ViewEventListener() {
			@Override
			public boolean onDraw(View view, Canvas canvas) {
				TextView textView = (TextView) view;
				textView.measure(0, 0);
				int x = (int) (getScreenSize().x/2.0f - textView.getMeasuredWidth()/2.0f);
				Rect rect = new Rect();
				textView.getPaint().getTextBounds(textView.getText().toString(), 0, textView.length(), rect);
				textView.getPaint().setColor(getResources().getColor(R.color.blue));
				canvas.drawText(textView.getText().toString(), x, rect.height() - rect.bottom, textView.getPaint());
				return false;
			}
		});
		
		ViewGroup mainContainer = rootView.findViewById(R.id.age_main_container);
		TextView ageTextModel = rootView.findViewById(R.id.age_text_model);
		
		// The first child of the container is removed before the choices are appended. The
		// ageTextModel reference is still read below for its layout params and text colours.
		mainContainer.removeViewAt(0);
		View.OnClickListener incomeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewGroup viewGroup = (ViewGroup) view.getParent();
				// Every tagged sibling, meaning the income choices, is reset to transparent with
				// pink text; untagged children are left alone.
				for (int i=0;i<viewGroup.getChildCount();i++) {
					View v = viewGroup.getChildAt(i);
					if (v.getTag() == null) {
						continue;
					}
					
					v.setBackgroundColor(Color.TRANSPARENT);
					((TextView)v).setTextColor(getResources().getColor(R.color.pink));
				}
				
				view.setBackgroundColor(getResources().getColor(R.color.pink_active));
				// The tag is the entry's index in incomeRanges, so a chosen range is never 0.
				userPreference.setIncomeRange((Integer) view.getTag());
				// The value is recomputed from score on every tap, so re-tapping does not
				// accumulate. For example, score 30 and scoreList[2] 20 give 50.
				showingScore = score + scoreList[2];
				((TextView)view).setTextColor(Color.WHITE);
				updateScore();
			}
		};
		
		String[] incomeRanges = Application.getInstance().getIncomeRangeList();

		// The array is sized to the full list so each choice sits at its tag index; choices[0]
		// stays null.
		choices = new TextView[incomeRanges.length];
		for (int i=1;i<incomeRanges.length;i++) {
			// Each space is doubled to widen the gaps in the displayed text.
			String text = incomeRanges[i].replace(" ", "  ");
			TextView textView = new TextView(getActivity());
			// Every choice shares this one LayoutParams object from the model. Each pass sets its
			// width to half the screen, for example 540 px on a 1080 px screen.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ageTextModel.getLayoutParams();
			param.width = (int) (getScreenSize().x * 0.5f);
			textView.setLayoutParams(param);
			textView.setText(text);
			textView.setTag(i);
			textView.setTextColor(ageTextModel.getTextColors());
			textView.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_choice_item));
			textView.setOnClickListener(incomeClickListener);
			
			choices[i] = textView;
			
			mainContainer.addView(textView);
		}
		
		final Button skipButton = rootView.findViewById(R.id.skip_button);
		final Button nextButton = rootView.findViewById(R.id.next_button);
		
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int nextScore;
				
				// Next requires a nonzero income range or shows an alert and stays. Skip resets
				// the range to 0 and forwards only the carried score.
				if (view != skipButton) {
					nextScore = showingScore;
					if (userPreference.getIncomeRange() == 0) {
						alert(Application.getInstance().getText("alert_header"), "กรุณาระบุช่วงรายได้", "ตกลง");
						return;
					}
				}else{
					userPreference.setIncomeRange(0);
					nextScore = score;
				}
				AskRegisterFragment nextFrag = AskRegisterFragment.newInstance(userPreference, scoreList, nextScore);
				replaceFragment(nextFrag, R.id.home_container, true);
			}
		};
		
		skipButton.setOnClickListener(buttonOnClickListener);
		nextButton.setOnClickListener(buttonOnClickListener);
		
		updateScore();
		
		// This uses the same 721 reference width as the gender rows. For example, 1080 - 60 = 1020
		// gives a ratio of about 1.4147 and a 45x72 px back button.
		final float ratio = (float) (getScreenSize().x - margin * 2) / 721.0f;
		
		final View backButton = rootView.findViewById(R.id.back_button);
		backButton.getLayoutParams().width = (int) (32.0f * ratio);
		backButton.getLayoutParams().height = (int) (51.0f * ratio);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// choices are stored at the index equal to their income range tag
		if (userPreference.getIncomeRange() != 0) {
			// The stored range must be between 1 and incomeRanges.length - 1. Otherwise the index is
			// out of bounds or the choice is null.
			incomeClickListener.onClick(choices[userPreference.getIncomeRange()]);
		}
		
		return rootView;
	}
	
	private void updateScore() {
		// The reward shown is scoreList[2], and the current score is showingScore over the sum of
		// all entries.
		scoreView.setText(Html.fromHtml("<font color='#e41480'>"+scoreList[2]+"</font>"), TextView.BufferType.SPANNABLE);
		currentScoreView.setText(Html.fromHtml("<font color='#00aef3'>คะแนนปัจจุบัน </font><font color='#e41480'>"+showingScore+"</font><font color='#00aef3'>/"+countMaxScore()+" คะแนน</font>"), TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Returns 0 for an empty list; the sum is not guarded against int overflow.
	 */
	private int countMaxScore() {
		int score = 0;
		for (int i=0;i<scoreList.length;i++) {
			score += scoreList[i];
		}
		return score;
	}
}
