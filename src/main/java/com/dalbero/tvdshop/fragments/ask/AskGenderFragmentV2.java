/*
 * Shows a gender question as three tappable rows (man, woman, unknown) and records the tapped one
 * in the UserPreference read from the arguments. The tapped row is marked with two translucent
 * overlays and a tick. The choice is then passed on to AskAgeFragmentV2. This step's reward is
 * scoreList[0], shown against the sum of all scoreList entries. At the end of onCreateView the row
 * click handler is called directly to restore a gender already stored. For that reason
 * loadArguments and adjustView must have run first: the handler reads userPreference, scoreList
 * and the rowScale that adjustView returns.
 */
package com.dalbero.tvdshop.fragments.ask;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbero.library.customviews.HookTextView;
import com.dalbero.library.customviews.ViewEventListener;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.fragments.TVDFragment;

public class AskGenderFragmentV2 extends TVDFragment {
	
	private static String KEY_PREFERENCE = "pref";
	private static String KEY_SCORE_LIST = "score_list";
	
	private UserPreference userPreference;
	private int margin;
	
	private TextView currentScoreView;
	private TextView scoreView;
	
	/**
	 * Stays 0 until a row is selected, then becomes scoreList[0]. It only feeds the displayed
	 * current score; the next button forwards scoreList[0] itself.
	 */
	private int actionScore;
	/**
	 * Per-step rewards. Index 0 is this step's reward, and countMaxScore adds up every entry for
	 * the displayed total.
	 */
	private int[] scoreList;
	
	/**
	 * Both values go into the argument bundle, so loadArguments can read them back in
	 * onCreateView.
	 */
	public static AskGenderFragmentV2 newInstance(UserPreference userPreference, int[] scoreList) {
		AskGenderFragmentV2 frag = new AskGenderFragmentV2();
		Bundle args = new Bundle();
		args.putSerializable(KEY_PREFERENCE, userPreference);
		args.putIntArray(KEY_SCORE_LIST, scoreList);
		frag.setArguments(args);
		return frag;
	}
	
	private void loadArguments() {
		Bundle args = getArguments();
		if (args == null) {
			// A fragment created without newInstance has no arguments and fails here, before any
			// view is built.
			throw new RuntimeException(this.getClass().getName() + " arguments is null");
		}
		
		userPreference = (UserPreference) args.getSerializable(KEY_PREFERENCE);
		scoreList = args.getIntArray(KEY_SCORE_LIST);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// This must run before the listeners and updateScore, because all of them dereference
		// userPreference and scoreList.
		loadArguments();
		
		View rootView = inflater.inflate(R.layout.fragment_ask_gender_v2, container, false);
		
		scoreView = rootView.findViewById(R.id.score_reward);
		currentScoreView = rootView.findViewById(R.id.score_current);
		// margin must be set before the adjustView calls below, which read it for row width and
		// margins.
		margin = (int) getResources().getDimension(R.dimen.ask_gender_margin);
		actionScore = 0;

		HookTextView askHeader = rootView.findViewById(R.id.ask_header);
		float ratio = getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams askHeaderParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		askHeaderParam.setMargins((int)(10*ratio),(int)(5*ratio), (int)(10*ratio), 0);
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.blue));
		paint.setStrokeWidth(2);
		// The header text is redrawn centred on the screen width: x = screenWidth/2 - textWidth/2.
		// For example, a 1080 px screen and a 400 px text give x = 340. A baseline of
		// rect.height() - rect.bottom puts the top of the glyphs at y 0.
		askHeader.setEventListener(new ViewEventListener() {
			@Override
			public boolean onDraw(View view, Canvas canvas) {
				TextView textView = (TextView) view;
				// measure(0, 0) uses an UNSPECIFIED spec, so the measured width is the text's
				// natural width rather than its laid-out width.
				textView.measure(0, 0);
				int x = (int) (getScreenSize().x/2.0f - textView.getMeasuredWidth()/2.0f);
				Rect rect = new Rect();
				textView.getPaint().getTextBounds(textView.getText().toString(), 0, textView.length(), rect);
				textView.getPaint().setColor(getResources().getColor(R.color.blue));
				canvas.drawText(textView.getText().toString(), x, rect.height() - rect.bottom, textView.getPaint());
				return false;
			}
		});
		
		final View manBackground = rootView.findViewById(R.id.man_background);
		final View manIcon = rootView.findViewById(R.id.man_icon);
		adjustView(manBackground, manIcon);
		
		final View womanBackground = rootView.findViewById(R.id.woman_background);
		final View womanIcon = rootView.findViewById(R.id.woman_icon);
		adjustView(womanBackground, womanIcon);
		
		final View unknownBackground = rootView.findViewById(R.id.unknown_background);
		final View unknownIcon = rootView.findViewById(R.id.unknown_icon);
		// Only the last scale is kept. Every row gets the same ratio, because it depends only on
		// screen width and margin, so rowScale sizes the tick on any row.
		final float rowScale = adjustView(unknownBackground, unknownIcon);

		View.OnClickListener genderOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewGroup parentView = (ViewGroup) view;
				// All three rows are cleared first, so only the tapped row shows as selected and
				// repeated taps do not stack overlays.
				removeMarks((ViewGroup) manBackground);
				removeMarks((ViewGroup) womanBackground);
				removeMarks((ViewGroup) unknownBackground);
				
				View whiteOverlay = new View(getActivity());
				// Tags 1 and 2 are the values removeMarks looks for when it clears a row.
				whiteOverlay.setTag(1);
				whiteOverlay.setBackgroundColor(Color.WHITE);
				whiteOverlay.setAlpha(0.3137255f);
				// The overlays copy the row's pixel width and height, which adjustView set.
				whiteOverlay.setLayoutParams(new RelativeLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height));
				
				View blackOverlay = new View(getActivity());
				blackOverlay.setTag(1);
				blackOverlay.setBackgroundColor(Color.BLACK);
				blackOverlay.setAlpha(0.3137255f);
				blackOverlay.setLayoutParams(new RelativeLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height));
				
				ImageView tickImage = new ImageView(getActivity());
				tickImage.setImageResource(R.drawable.icon_check_2);
				tickImage.setTag(2);
				// Base tick size, scaled by rowScale. With the 1.4147 phone ratio from
				// adjustView's example, the tick is 94x73 px.
				int tickWidth = 67;
				int tickHeight = 52;
				if (isTablet()) {
					tickWidth = 40;
					tickHeight = 32;
				}
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)(tickWidth*rowScale), (int)(tickHeight*rowScale));
				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				param.setMargins(0, 0, margin, 0);
				tickImage.setLayoutParams(param);
				
				
				
				parentView.addView(whiteOverlay);
				parentView.addView(blackOverlay);
				parentView.addView(tickImage);
				
				// Every row, including unknown, earns the full step reward.
				actionScore = scoreList[0];
				if (view == manBackground) {
					userPreference.setGender(Application.MALE);
				}else if (view == womanBackground) {
					userPreference.setGender(Application.FEMALE);
				} else {
					userPreference.setGender(Application.UNKNOWN_GENDER);
				}
				updateScore();
			}
		};
		
		manBackground.setOnClickListener(genderOnClickListener);
		womanBackground.setOnClickListener(genderOnClickListener);
		unknownBackground.setOnClickListener(genderOnClickListener);
		
		final Button skipButton = rootView.findViewById(R.id.skip_button);
		final Button nextButton = rootView.findViewById(R.id.next_button);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int score;
				// Skip clears the gender to UNSPECIFIC_GENDER and forwards 0 points. Next with no
				// gender chosen shows an alert and stays on this screen.
				if (view == skipButton) {
					score = 0;
					userPreference.setGender(Application.UNSPECIFIC_GENDER);
				} else {
					score = scoreList[0];
					if (userPreference.getGender() == Application.UNSPECIFIC_GENDER) {
						alert(Application.getInstance().getText("alert_header"), "กรุณาระบุเพศ", "ตกลง");
						return;
					}
				}
				
				// Only this step's reward is forwarded as the score.
				AskAgeFragmentV2 nextFrag = AskAgeFragmentV2.newInstance(userPreference, scoreList, score);
				replaceFragment(nextFrag, R.id.home_container, true);
			}
		};
		
		// The first display shows 0 as the current score; a restored selection below overwrites
		// it.
		updateScore();
		skipButton.setOnClickListener(onClickListener);
		nextButton.setOnClickListener(onClickListener);
		
		// Restoring goes through the same click handler, so the marks and actionScore match a real
		// tap.
		if (userPreference.getGender() == Application.MALE) {
			genderOnClickListener.onClick(manBackground);
		}else if (userPreference.getGender() == Application.FEMALE) {
			genderOnClickListener.onClick(womanBackground);
		}else if (userPreference.getGender() == Application.UNKNOWN_GENDER) {
			genderOnClickListener.onClick(unknownBackground);
		}
		
		
		return rootView;
	}
	
	/**
	 * Scales the row to the screen width, keeping a 721x291 shape (731x175 on tablets), and sizes
	 * the icon the same way. For example, a 1080 px screen with a 30 px margin gives width 1020,
	 * ratio about 1.4147, height 411, and an icon of 639x309. The row must hold LinearLayout params.
	 */
	private float adjustView(View row, View icon) {
		Point screenSize = getScreenSize();
		float maxwidth = 721;
		float maxheight = 291;
		float maxIconWidth = 452;
		float maxIconHeight = 219;
		
		if (isTablet()) {
			maxwidth = 731;
			maxheight = 175;
			maxIconWidth = 274;
			maxIconHeight = 133;
		}
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) row.getLayoutParams();
		// The top margin is half the margin and the bottom margin is 0, so stacked rows are
		// separated by half a margin.
		int halfMargin = (int) (margin / 2.0f);
		param.setMargins(margin, halfMargin, margin, 0);
		row.getLayoutParams().width = screenSize.x - (margin * 2);
		float ratio = (float) row.getLayoutParams().width / (float) maxwidth;
		row.getLayoutParams().height = (int) (ratio * maxheight);
		icon.getLayoutParams().width = (int) (maxIconWidth * ratio);
		icon.getLayoutParams().height = (int) (maxIconHeight * ratio);
		return ratio;
	}
	
	private void removeMarks(ViewGroup vg) {
		// The loop runs backwards so that removeViewAt does not shift children that have not been
		// visited yet.
		for (int i = vg.getChildCount() - 1;i >= 0; i--) {
			View child = vg.getChildAt(i);
			if (child.getTag() == null) {
				continue;
			}
			
			// Any non-null tag on a child must be an Integer, or this cast throws.
			int tag = (Integer)child.getTag();
			if (tag == 1 || tag == 2) {
				vg.removeViewAt(i);
			}
		}
	}
	
	private void updateScore() {
		
		// For example, with scoreList {10, 20, 30} after a selection, the reward shows 10 and the
		// current line shows 10/60.
		scoreView.setText(Html.fromHtml("<font color='#e41480'>"+scoreList[0]+"</font>"), TextView.BufferType.SPANNABLE);
		currentScoreView.setText(Html.fromHtml("<font color='#00aef3'>คะแนนปัจจุบัน </font><font color='#e41480'>"+actionScore+"</font><font color='#00aef3'>/"+countMaxScore()+" คะแนน</font>"), TextView.BufferType.SPANNABLE);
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
