/*
 * Shows every product category as a tappable tile, alternating the tiles between two panels, and
 * ticks the ones already in the stored preference. A tile's selection lives only in the visibility
 * of its checked panel, and its category id is kept as the view tag. Saving collects the ticked
 * ids in category order and requires at least three. It then sends an updated copy of the
 * preference to the web service and stores that copy locally when the callback fires.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;

import java.util.ArrayList;

public class PersonalCategoryEditFragment extends TVDFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_personal_category_edit, container, false);

        final View okView = rootView.findViewById(R.id.personal_category_save);

        final ViewGroup categoryPanel1 = rootView.findViewById(R.id.category_panel1);
        final ViewGroup categoryPanel2 = rootView.findViewById(R.id.category_panel2);
        final UserPreference preference = Application.getInstance().getPreference();

        ArrayList<ProductCategory> productCategories = Application.getInstance().getProductCategories();
        final ArrayList<Integer> userCategories = Application.getInstance().getPreference().getCategories();
        final ArrayList<View> viewComponents = new ArrayList<View>();

        for (int i = 0; i < productCategories.size(); i++) {
            ViewGroup parent;
            // Even indices go to the first panel and odd ones to the second; five categories put
            // indices 0, 2 and 4 in panel 1 and indices 1 and 3 in panel 2.
            if (i % 2 == 0) {
                parent = categoryPanel1;
            } else {
                parent = categoryPanel2;
            }
            final View categoryComponent = inflater.inflate(R.layout.register_category_view, null);
            final View categoryCheckedPanel = categoryComponent.findViewById(R.id.category_checked_panel);
            categoryCheckedPanel.setVisibility(View.GONE);
            parent.addView(categoryComponent);
            ImageView categoryIcon = categoryComponent.findViewById(R.id.category_image);
            final ProductCategory category = productCategories.get(i);
            loadImage(category.getIconUrl(), categoryIcon);

            // A tile starts ticked when its id appears anywhere in the saved list. A duplicate
            // entry only sets the tile visible again.
            for (int j = 0; j < userCategories.size(); j++) {
                if (userCategories.get(j) == category.getId()) {
                    categoryCheckedPanel.setVisibility(View.VISIBLE);
                }
            }
            viewComponents.add(categoryComponent);
            // The save handler casts this tag back to Integer, so the tag must hold the boxed
            // category id.
            categoryComponent.setTag(category.getId());
            categoryComponent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flipping visibility is the whole selection change; nothing is written to the
                    // preference until save.
                    if (categoryCheckedPanel.getVisibility() == View.VISIBLE) {
                        categoryCheckedPanel.setVisibility(View.GONE);
                    } else {
                        categoryCheckedPanel.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ArrayList<Integer> categories = new ArrayList<Integer>();
                // Scans tiles in productCategories order, so the saved list follows category order
                // rather than the order of taps.
                for (int i = 0; i < viewComponents.size(); i++) {
                    View categoryComponent = viewComponents.get(i);
                    View categoryCheckedPanel = categoryComponent.findViewById(R.id.category_checked_panel);
                    if (categoryCheckedPanel.getVisibility() == View.VISIBLE) {
                        categories.add((Integer) categoryComponent.getTag());
                    }
                }
                // With fewer than three ticked, only the validation alert is shown and nothing is
                // sent.
                if (categories.size() < 3) {
                    Application.getInstance().alert("alert_validate_category_count", "alert_button_ok");
                } else {
                    // Edits a new UserPreference built from the current one, so the application's
                    // stored preference is replaced only inside the callback.
                    final UserPreference newPreference = new UserPreference(preference);
                    newPreference.setCategories(categories);
                    Application.getInstance().getWebService().updateUserPreference(newPreference, false, new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object obj) {
                            // Runs when the web service answers: the new preference becomes
                            // current, and the success alert's OK button leaves through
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
                }
            }
        });

        return rootView;
    }

}
