/*
 * Category editor that lists each category as a row with an icon and a name. A selected row is
 * shown by swapping between active and inactive drawables and changing the text colour. Each
 * icon's tag holds its state, 1 for selected and 0 for not, and a category's id is derived from
 * its position: index i stands for id i + 1, both when reading the preference and when saving.
 * Saving requires at least three selected categories and sends an updated copy of the preference
 * to the web service.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;

import java.util.ArrayList;

public class PersonalEditCategoryFragmentV2 extends TVDFragment {

    /**
     * Each row's icon, indexed by category position, so that save can read the selection tags
     * without walking the view tree.
     */
    private ImageView[] categoryViews;
    private UserPreference userPreference;

    /**
     * Active icons indexed by category position; only the first six positions have an icon in
     * either array.
     */
    private int[] categoriesActive = new int[]{
            R.drawable.icon_01
            , R.drawable.icon_02
            , R.drawable.icon_03
            , R.drawable.icon_04
            , R.drawable.icon_05
            , R.drawable.icon_06};
    private int[] categoriesInactive = new int[]{
            R.drawable.icon_01_g
            , R.drawable.icon_02_g
            , R.drawable.icon_03_g
            , R.drawable.icon_04_g
            , R.drawable.icon_05_g
            , R.drawable.icon_06_g};
    private int margin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_personal_edit_category_v2, container, false);
        ViewGroup categoryContainer = rootView.findViewById(R.id.category_container);

        userPreference = Application.getInstance().getPreference();

        // Toggles a category between selected (tag 1) and unselected (tag 0)
        View.OnClickListener panelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup layout = (ViewGroup) v;
                ImageView icon = (ImageView) layout.getChildAt(0);
                TextView textView = (TextView) layout.getChildAt(1);
                // The row tag is the category index and the icon tag is its state. The casts
                // expect the icon as child 0 and the text as child 1 of the inflated row.
                int categoryIndex = (int) v.getTag();
                int state = (int) icon.getTag();
                if (state == 0) {
                    // An index past the arrays fails this check, so tapping it changes nothing.
                    // With six icons, index 6 can never become selected.
                    if (categoriesActive.length > categoryIndex) {
                        icon.setImageResource(categoriesActive[categoryIndex]);
                        icon.setTag(1);
                        textView.setTextColor(getResources().getColor(R.color.pink));
                    }
                } else {
                    if (categoriesInactive.length > categoryIndex) {
                        icon.setImageResource(categoriesInactive[categoryIndex]);
                        icon.setTag(0);
                        textView.setTextColor(getResources().getColor(R.color.a_bit_dark_grey));
                    }
                }
            }
        };

        ArrayList<ProductCategory> categories = Application.getInstance().getProductCategories();
        categoryViews = new ImageView[categories.size()];
        for (int i = 0; i < categoryViews.length; i++) {
            final ImageView icon;
            ProductCategory category = categories.get(i);

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_category_with_name, null);
            icon = layout.findViewById(R.id.category_icon);
            TextView textView = layout.findViewById(R.id.category_text);
            // The click listener reads this index to choose the drawable and to flip the state.
            layout.setTag(i);

            if (i < categoriesInactive.length) {
                // Saved ids are positions plus one, so the row at index 0 starts selected when the
                // list contains 1.
                if (userPreference.getCategories().contains(i + 1)) {
                    icon.setImageResource(categoriesActive[i]);
                    textView.setTextColor(getResources().getColor(R.color.pink));
                    icon.setTag(1);
                } else {
                    icon.setImageResource(categoriesInactive[i]);
                    textView.setTextColor(getResources().getColor(R.color.a_bit_dark_grey));
                    icon.setTag(0);
                }
            } else {
                // Rows past the icon arrays get no image and state 0, so save never includes them.
                icon.setTag(0);
            }

            textView.setText(category.getName());
            layout.setOnClickListener(panelClickListener);
            categoryViews[i] = icon;
            categoryContainer.addView(layout);
        }

        View saveButton = rootView.findViewById(R.id.personal_category_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<Integer> selectedCategories = new ArrayList<Integer>();
                // Turns every icon tagged 1 back into id i + 1, in position order.
                for (int i = 0; i < categoryViews.length; i++) {
                    ImageView icon = categoryViews[i];
                    if ((int) icon.getTag() == 1) {
                        selectedCategories.add(i + 1);
                    }
                }
                // At least three selections are needed to send the update; fewer only shows the
                // validation alert.
                if (selectedCategories.size() >= 3) {
                    final UserPreference newPreference = new UserPreference(userPreference);
                    newPreference.setCategories(selectedCategories);
                    Application.getInstance().getWebService().updateUserPreference(newPreference, false, new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object obj) {
                            // Runs when the web service answers: the new preference replaces the
                            // stored one, then the success alert's OK button leaves through
                            // onBackPressed.
                            Application.getInstance().setPreference(newPreference);
                            Application.getInstance().alert("alert_update_profile_success", "alert_button_ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            onBackPressed();
                                        }
                                    });
                        }
                    });
                } else {
                    Application.getInstance().alert("alert_validate_category_count", "alert_button_ok");
                }
            }
        });
        return rootView;
    }
}
