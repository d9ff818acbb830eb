/*
 * Shows the product-category question that ends the questionnaire, then saves the answers and
 * registers the user. Each of up to six category panels toggles between a grey and a coloured
 * icon; the icon's tag holds 0 or 1, and selectCategoryCounter tracks how many panels are on.
 * Three or more selected panels add scoreList[4] to the shown score. Next sends the selected ids
 * and skip sends every id, and both need at least three before updateData runs. updateData saves
 * the preference through the web service, registers the user when the preference has an email, and
 * then loads the home screen, announcing any points first.
 */
package com.dalbero.tvdshop.fragments.ask;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.library.customviews.HookTextView;
import com.dalbero.library.customviews.ViewEventListener;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.fragments.TVDFragment;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.InitializeResponse;

import java.util.ArrayList;

public class AskCategoryV2 extends TVDFragment {
    private static String KEY_PREFERENCE = "pref";
    private static String KEY_PASSWORD = "password";
    private static String KEY_SCORE_LIST = "score_list";
    private static String KEY_SCORE = "score";

    private UserPreference userPreference;
    /**
     * Forwarded only to the register call in updateData.
     */
    private String password;
    private TextView scoreView;
    private TextView currentScoreView;
    private int[] scoreList;
    private int score;
    private int margin;
    private int categoryTextSize;
    /**
     * Counts the panels whose icon tag is 1; the panel listener changes it together with the tags.
     */
    private int selectCategoryCounter;
    /**
     * Equals score until at least three panels are on, then score + scoreList[4]; it is also the
     * figure announced after saving.
     */
    private int showingScore;
    /**
     * Set by the next/skip listener just before updateData, which sends it with the preference
     * update.
     */
    private boolean skipCategory;

    /**
     * Icon views in panel order; each view's tag (0 or 1) is the selection state that is read when
     * the id list is built.
     */
    private ImageView[] categoryViews;

    /**
     * Coloured icons for selected panels, indexed by panel position; categoriesInactive holds the
     * grey icons at the same positions.
     */
    private int[] categoriesActive = {R.drawable.icon_01, R.drawable.icon_02, R.drawable.icon_03, R.drawable.icon_04, R.drawable.icon_05, R.drawable.icon_06};
    private int[] categoriesInactive = {R.drawable.icon_01_g, R.drawable.icon_02_g, R.drawable.icon_03_g, R.drawable.icon_04_g, R.drawable.icon_05_g, R.drawable.icon_06_g};

    /**
     * Packs the preference, reward list, base score and password into the arguments; loadArguments
     * reads them back under the same keys.
     */
    public static AskCategoryV2 newInstance(UserPreference userPreference, int[] scoreList, int score, String password) {
        AskCategoryV2 f = new AskCategoryV2();

        Bundle args = new Bundle();
        args.putSerializable(KEY_PREFERENCE, userPreference);
        args.putIntArray(KEY_SCORE_LIST, scoreList);
        args.putInt(KEY_SCORE, score);
        args.putString(KEY_PASSWORD, password);
        f.setArguments(args);
        return f;
    }

    private void loadArguments() {
        if (getArguments() == null) {
            throw new RuntimeException(getClass().getName() + " arguments is null");
        }
        userPreference = (UserPreference) getArguments().getSerializable(KEY_PREFERENCE);
        scoreList = getArguments().getIntArray(KEY_SCORE_LIST);
        score = getArguments().getInt(KEY_SCORE);
        password = getArguments().getString(KEY_PASSWORD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.fragment_ask_category_v2, container, false);

        scoreView = root.findViewById(R.id.score_reward);
        currentScoreView = root.findViewById(R.id.score_current);
        // Arguments must be loaded before showingScore is seeded and before updateScore reads
        // scoreList.
        loadArguments();
        // Reset on each view creation because every panel below is rebuilt unselected.
        selectCategoryCounter = 0;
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
                // Centres the header text on the screen width and places its baseline at
                // -bounds.top, so the tallest glyph touches the top edge.
                int startX = (int) ((getScreenSize().x / 2.0f) - (textView.getMeasuredWidth() / 2.0f));

                Rect bounds = new Rect();
                textView.getPaint().getTextBounds(textView.getText().toString(), 0, textView.length(), bounds);
                textView.getPaint().setColor(getResources().getColor(R.color.blue));
                canvas.drawText(textView.getText().toString(), startX, bounds.height() - bounds.bottom, textView.getPaint());

                return false;
            }
        });

        final ViewGroup mainContainerLayout = root.findViewById(R.id.age_main_container);

        View.OnClickListener panelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewGroup container = (ViewGroup) v;

                // Reads the icon from child 0 and the name from child 1 of the inflated panel; the
                // container's tag is the panel index.
                ImageView imageView = (ImageView) container.getChildAt(0);
                TextView textView = (TextView) container.getChildAt(1);

                int categoryNum = (Integer) container.getTag();

                // Tag 0 turns the panel on with the coloured icon and pink text, and tag 1 turns
                // it off; the length checks keep the index inside the icon arrays.
                if ((Integer) imageView.getTag() == 0) {
                    if (categoriesActive.length > categoryNum) {
                        imageView.setImageResource(categoriesActive[categoryNum]);
                        imageView.setTag(1);
                        selectCategoryCounter += 1;
                        textView.setTextColor(getResources().getColor(R.color.pink));
                    }
                } else {
                    if (categoriesInactive.length > categoryNum) {
                        imageView.setImageResource(categoriesInactive[categoryNum]);
                        imageView.setTag(0);
                        selectCategoryCounter -= 1;
                        textView.setTextColor(getResources().getColor(R.color.a_bit_dark_grey));
                    }
                }

                // The reward is all or nothing: with score 50 and scoreList[4] 30, two selections
                // show 50, a third shows 80, and dropping back to two shows 50 again.
                if (selectCategoryCounter >= 3) {
                    showingScore = score + scoreList[4];
                } else {
                    showingScore = score;
                }

                updateScore();
            }
        };

        final ArrayList<ProductCategory> categories = Application.getInstance().getProductCategories();
        // Only the categories with an icon (ids 1..6) can be preferences: the home screen and
        // CategoryFragment look the chosen ids up in Application.iconCategory.
        categoryViews = new ImageView[Math.min(categories.size(), categoriesInactive.length)];
        // With 9 categories only the first 6 get panels, and with 4 categories all 4 do, so list
        // order decides which categories appear.
        for (int i = 0; i < categoryViews.length; i++) {
            ProductCategory category = categories.get(i);

            LinearLayout categoryPanelLayout = (LinearLayout) inflater.inflate(R.layout.item_category_with_name, null);
            ImageView imageView = categoryPanelLayout.findViewById(R.id.category_icon);
            TextView textView = categoryPanelLayout.findViewById(R.id.category_text);
            textView.setTextColor(getResources().getColor(R.color.a_bit_dark_grey));

            // The panel tag is its index, and the icon starts unselected (tag 0) to match the grey
            // icon set just below.
            categoryPanelLayout.setTag(i);
            imageView.setTag(0);

            if (i < categoriesInactive.length) {
                imageView.setImageResource(categoriesInactive[i]);
            }
            textView.setText(category.getName());

            categoryPanelLayout.setOnClickListener(panelClickListener);
            categoryViews[i] = imageView;
            mainContainerLayout.addView(categoryPanelLayout);
        }

        final Button skipButton = root.findViewById(R.id.skip_button);
        Button nextButton = root.findViewById(R.id.next_button);
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> selectedIds = new ArrayList<>();

                // Skip selects every shown category, with ids built as position + 1, e.g. [1..6]
                // for six panels; next collects the ids of panels whose icon tag is 1.
                if (v == skipButton) {
                    for (int i = 0; i < categoryViews.length; i++)
                        selectedIds.add(i + 1);
                    skipCategory = true;
                } else {
                    for (int i = 0; i < categoryViews.length; i++) {
                        if ((Integer) categoryViews[i].getTag() == 1)
                            selectedIds.add(i + 1);
                    }
                    skipCategory = false;
                }

                // Both paths need three ids, so skip also alerts when fewer than three panels
                // exist.
                if (selectedIds.size() < 3) {
                    alert(Application.getInstance().getText("alert_header"), "กรุณาระบุอย่างน้อย 3 หมวดหมู่ค่ะ", "ตกลง");
                } else {
                    userPreference.setCategories(selectedIds);

                    // Pads the month to two digits: year 1990 with month 3 gives dobText 199003,
                    // and month 11 gives 199011.
                    String month = "" + userPreference.getDobMonth();
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    final String dobText = userPreference.getDobYear() + month;
                    updateData(dobText);
                }
            }
        };
        skipButton.setOnClickListener(buttonOnClickListener);
        nextButton.setOnClickListener(buttonOnClickListener);

        updateScore();

        // Scales the back-button hit area the same way as the age step: width 32 and height 51
        // times (screen width - 2 × margin) / 721.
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

    private void updateData(final String dobText) {
        // The copy sent to the server has its email blanked, while userPreference keeps the email
        // for the register call below.
        UserPreference sendPreference = new UserPreference(userPreference);
        sendPreference.setEmail("");

        // The skipCategory flag set by the button listener is sent along with the update.
        Application.getInstance().getWebService().updateUserPreference(sendPreference, skipCategory, new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                // A refused update keeps the user on this screen, as a refused register does.
                if (!response.isSuccess()) {
                    Application.getInstance().alertError("alert_error_unhandled", "alert_button_ok");
                    return;
                }
                // Registration happens only after a successful update and only when an email is
                // present; otherwise the user goes straight to the home screen.
                if (userPreference.getEmail() != null && userPreference.getEmail().length() > 0) {
                    Application.getInstance().getWebService().register(userPreference.getEmail(), password, userPreference.getFirstName(), userPreference.getLastName(), dobText, new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object data) {
                            if (response.isSuccess()) {
                                // When points were earned, the register data is cast to
                                // InitializeResponse, applied and the home screen loaded only
                                // after the dialog is dismissed; with no points this happens at
                                // once.
                                if (showingScore > 0) {
                                    getBaseActivity().alert(Application.getInstance().getText("alert_header"), "คุณได้รับคะแนนสะสม " + showingScore + " คะแนน", "ตกลง", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            InitializeResponse initializeResponse = (InitializeResponse) data;
                                            Application.getInstance().applyInitialize(initializeResponse);
                                            Application.getInstance().loadHomeFragment(AskCategoryV2.this);
                                        }
                                    });
                                } else {
                                    InitializeResponse initializeResponse = (InitializeResponse) data;
                                    Application.getInstance().applyInitialize(initializeResponse);
                                    Application.getInstance().loadHomeFragment(AskCategoryV2.this);
                                }

                            } else {
                                // Already-registered and duplicate-email statuses share one alert,
                                // and any other failure gets the generic alert; in both cases the
                                // user stays on this screen.
                                if (response.getStatusId() == WebServiceConnector.ALREADY_REGISTERED || response.getStatusId() == WebServiceConnector.DUPLICATE_EMAIL) {
                                    Application.getInstance().alertError("alert_register_error_registered", "alert_button_ok");
                                } else {
                                    Application.getInstance().alertError("alert_error_unhandled", "alert_button_ok");
                                }
                            }
                        }
                    });
                } else {
                    // Without registration no initialize data is applied; the home screen just
                    // loads, after the points dialog when showingScore is positive.
                    if (showingScore > 0) {
                        getBaseActivity().alert(Application.getInstance().getText("alert_header"), "คุณได้รับคะแนนสะสม " + showingScore + " คะแนน", "ตกลง", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Application.getInstance().loadHomeFragment(AskCategoryV2.this);
                            }
                        });
                    } else {
                        Application.getInstance().loadHomeFragment(AskCategoryV2.this);
                    }
                }
            }
        });
    }

    private void updateScore() {
        // Shows scoreList[4] as this step's reward and showingScore over the sum of all rewards as
        // the running total.
        scoreView.setText(Html.fromHtml("<font color='#e41480'>" + scoreList[4] + "</font>"), TextView.BufferType.SPANNABLE);
        currentScoreView.setText(Html.fromHtml("<font color='#00aef3'>คะแนนปัจจุบัน </font><font color='#e41480'>" + showingScore + "</font><font color='#00aef3'>/" + countMaxScore() + " คะแนน</font>"), TextView.BufferType.SPANNABLE);
    }

    private int countMaxScore() {
        int maxScore = 0;
        for (int i = 0; i < scoreList.length; i++)
            maxScore += scoreList[i];

        return maxScore;
    }

}
