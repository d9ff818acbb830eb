/*
 * Builds a tutorial popup view with two close controls; one hides only the tutorial image and its
 * button, the other hides the whole popup and, when the checkbox is ticked, stores confirmTutorial
 * as true in private shared preferences.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;

public class TutorialPopUp {
    CheckBox checkBox;
    public static TutorialPopUp newInstance() {
        return new TutorialPopUp();
    }

    public View createView(Context context) {
        final View rootView = LayoutInflater.from(context).inflate(R.layout.tutorial_ask_popup, null);
        final ImageView tutorialDeal = rootView.findViewById(R.id.tutorialImage);
        final ImageButton btnCloseTutorial = rootView.findViewById(R.id.btnCloseTutorial);
        checkBox = rootView.findViewById(R.id.checkBoxTutorial);
        final Button btnCloseTutorial2 = rootView.findViewById(R.id.btnCloseTutorial2);

        btnCloseTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the image and this button are hidden; the checkbox and the second close
                // button stay visible.
                tutorialDeal.setVisibility(View.INVISIBLE);
                btnCloseTutorial.setVisibility(View.INVISIBLE);
            }
        });
        btnCloseTutorial2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkBox.isChecked()) {
                    SharedPreferences preferences = Application.getInstance().getActivity().getSharedPreferences(
                            "com.dalbero.tvdcommerce", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("confirmTutorial", true);
                    // commit writes synchronously, so the flag is stored before the popup
                    // disappears.
                    editor.commit();
                }
                // The popup is made invisible, not removed from its parent.
                rootView.setVisibility(View.INVISIBLE);
            }
        });

        return rootView;
    }
}
