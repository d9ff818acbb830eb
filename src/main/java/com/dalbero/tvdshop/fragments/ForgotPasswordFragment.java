/*
 * Builds a standalone forgot-password panel from a Context instead of through the fragment
 * lifecycle, and returns a view that is not attached to any parent here. The submit button stays
 * disabled with a gray background until the email field holds at least one character. Submitting
 * sends the email text to the web service's resetPassword, shows the server's message and removes
 * the panel. Closing removes the panel from its parent directly.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;

public class ForgotPasswordFragment extends TVDFragment {
    ImageButton closeButton;
    Button submitButton;
    EditText email;
    /**
     * Shared by both listeners to find the panel's parent and detach it.
     */
    View rootView;

    public static ForgotPasswordFragment newInstance(){
        return new ForgotPasswordFragment();
    }

    /**
     * Inflated with a null parent, so the XML root's layout attributes are not applied until a
     * caller adds the view somewhere.
     */
    public View createView(Context context){
        rootView = LayoutInflater.from(context).inflate( R.layout.fragment_forgot_password, null);

        closeButton = rootView.findViewById(R.id.close_button);
        submitButton = rootView.findViewById(R.id.summit_button);
        email = rootView.findViewById(R.id.email);

        closeButton.setOnClickListener(new CloseClickListener());
        submitButton.setOnClickListener(new SubmitClickListener());

        // Starts disabled because the email field is empty at creation.
        submitButton.setEnabled(false);
        submitButton.setBackgroundResource(R.drawable.bg_gradient_gray);

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int drawEnableID = R.drawable.button2;
                int drawDisableID = R.drawable.bg_gradient_gray;

                // Any non-empty text enables submit; no email format check is made here, so a
                // single space is enough.
                if(charSequence.length() > 0){
                    submitButton.setEnabled(true);
                    submitButton.setBackgroundResource(drawEnableID);
                }
                else{
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundResource(drawDisableID);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return rootView;
    }

    // close view button
    private class CloseClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Requires the panel to be attached at the moment it is tapped.
            ViewGroup parentView = (ViewGroup) rootView.getParent();
            parentView.removeView(rootView);
        }
    }

    // submit forgot password
    private class SubmitClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Sends the raw email text as typed.
            Application.getInstance().getWebService().resetPassword(email.getText().toString(), new OnWebServiceResponse() {
                @Override
                public void onResponse(WebServiceResponse response, Object data) {
                    // Cast assumes the service passes its reply message as a String.
                    String message = (String)data;
                    Application.getInstance().getActivity().alert(
                        Application.getInstance().getText("alert_header"),
                        message,
                        "ตกลง"
                    );

                    // The panel is removed after every reply, success or not, once the server's
                    // message is shown, unless it was closed while waiting.
                    ViewGroup parentView = (ViewGroup) rootView.getParent();
                    if (parentView != null)
                        parentView.removeView(rootView);
                }
            });
        }
    }
}
