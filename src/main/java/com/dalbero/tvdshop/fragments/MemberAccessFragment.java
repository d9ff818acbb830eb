package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.fragments.ask.AskGenderFragmentV2;

/**
 * Gate shown to a guest (status 1) in place of the profile or the payment. It offers the two ways
 * in: logging in with email, or becoming a member through the questionnaire, which ends with
 * registration.
 */
public class MemberAccessFragment extends TVDFragment {

    public MemberAccessFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_member_access, container, false);

        Button loginButton = rootView.findViewById(R.id.login_button);
        Button registerButton = rootView.findViewById(R.id.register_button);
        Application.applyText(loginButton, Application.login_text);
        Application.applyText(registerButton, Application.register_text);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new LoginSecondFragment(), R.id.home_container, true);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The questionnaire works on a copy, so leaving it halfway changes nothing in the
                // stored preference. Its last step registers when an email was given.
                UserPreference preference = new UserPreference(Application.getInstance().getPreference());
                AskGenderFragmentV2 askFragment = AskGenderFragmentV2.newInstance(preference, new int[]{20, 20, 20, 20, 20});
                replaceFragment(askFragment, R.id.home_container, true);
            }
        });

        return rootView;
    }
}
