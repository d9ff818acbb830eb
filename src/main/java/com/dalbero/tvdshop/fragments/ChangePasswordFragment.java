/*
 * Lets the user change their password: the save button reads three text fields, checks them
 * locally, and only then sends the old and new values to the web service. Each failed check shows
 * an alert through the application's current activity and returns without contacting the server.
 * The server's reply message is shown for every response, and only a SUCCESS status calls
 * onBackPressed to leave the screen.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalbero.library.validations.InputFilterManager;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;

public class ChangePasswordFragment extends TVDFragment {
    /**
     * Holds the inflated layout; the click handler itself works through the final locals captured
     * below.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate( R.layout.fragment_change_password, container, false);

        final Button saveButton = rootView.findViewById(R.id.save_button);
        final EditText oldPassword = rootView.findViewById(R.id.password_old);
        final EditText newPassword = rootView.findViewById(R.id.password_new);
        final EditText confirmPassword = rootView.findViewById(R.id.password_new_confirm);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is read at click time, not at view creation, so the checks see whatever the
                // user typed last.
                final String pOldPassword = oldPassword.getText().toString();
                final String pNewPassword = newPassword.getText().toString();
                final String pConfirmPassword = confirmPassword.getText().toString();

                // Only TOO_SHORT from validatePassword blocks the save. Any other value lets
                // the old password through.
                if (InputFilterManager.validatePassword(pOldPassword) == InputFilterManager.TOO_SHORT) {
                    Application.getInstance().getActivity().alert(
                            Application.getInstance().getText("alert_header"),
                            "รหัสผ่านเดิมต้องยาวกว่า 4 ตัวอักษร",
                            "ตกลง"
                    );
                    return;
                }

                // Runs only after the old password passed, so each click shows at most one alert.
                if (InputFilterManager.validatePassword(pNewPassword) == InputFilterManager.TOO_SHORT) {
                    Application.getInstance().getActivity().alert(
                            Application.getInstance().getText("alert_header"),
                            "รหัสผ่านใหม่ต้องยาวกว่า 4 ตัวอักษร",
                            "ตกลง"
                    );
                    return;
                }

                // Exact, case-sensitive String.equals comparison; the confirmation field needs no
                // length check of its own because it must equal the already-checked new password.
                if (!pNewPassword.equals(pConfirmPassword)) {
                    Application.getInstance().getActivity().alert(
                            Application.getInstance().getText("alert_header"),
                            "รหัสผ่านใหม่ไม่ตรงกัน",
                            "ตกลง"
                    );
                    return;
                }

                // Reached only after all three checks pass; the callback receives the server's
                // message as data.
                Application.getInstance().getWebService().changePassword(pOldPassword, pNewPassword, new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        // Cast assumes the service passes a String message for this call; the
                        // alert comes before the status check so failures are reported too.
                        String message = (String)data;
                        Application.getInstance().getActivity().alert(
                            Application.getInstance().getText("alert_header"),
                            message,
                            "ตกลง"
                        );

                        if (response.getStatusId() == WebServiceConnector.SUCCESS) {
                            // Leaves the screen only on success; on any other status the fields
                            // keep their contents so the user can retry.
                            onBackPressed();
                        }
                    }
                });
            }
        });

        return rootView;
    }
}
