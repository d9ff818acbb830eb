/*
 * Runs the login screen: email and password login, Facebook login, a forgot-password overlay, and
 * a confirmed "new account" path that wipes the stored token and starts a fresh session. Every
 * successful login ends the same way, with the web service's InitializeResponse passed to
 * Application.applyInitialize. After that the fragment pops back only if it is still attached.
 * Facebook setup in populateFacebook runs from both onCreateView and onResume, and each run
 * registers a new callback with the shared LoginManager. The Facebook button only starts the login
 * flow, and its result arrives through the callback registered most recently.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.MainActivity;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.InitializeResponse;

import java.util.Arrays;

public class LoginSecondFragment extends TVDFragment {

    private View rootView;
    /**
     * Replaced on every populateFacebook call, so it always holds the CallbackManager most
     * recently registered with LoginManager.
     */
    CallbackManager callbackManager;

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the Facebook setup on each resume, so a new CallbackManager and callback replace
        // the ones created in onCreateView.
        populateFacebook();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_second, container, false);

        final EditText email = rootView.findViewById(R.id.email);
        final EditText password = rootView.findViewById(R.id.password);
        final CheckBox showPassword = rootView.findViewById(R.id.show_password_chk);
        View loginFacebook = rootView.findViewById(R.id.fb_login_button);
        View forgetPassword = rootView.findViewById(R.id.forgot_password_button);
        Button loginButton = rootView.findViewById(R.id.login_button);
        Button newAccountButton = rootView.findViewById(R.id.new_account_button);

        loginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts Facebook login with this fragment as caller, asking for public profile
                // and email read permissions. The outcome is handled by the callback registered in
                // populateFacebook, not here.
                LoginManager.getInstance().logInWithReadPermissions(LoginSecondFragment.this, Arrays.asList("public_profile", "email"));
            }
        });
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callForgotPassword();
            }
        });
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The selection is read before the input type or transformation changes and put
                // back afterwards. This keeps the user's cursor or selected range where it was
                // after the switch.
                int start = password.getSelectionStart();
                int end = password.getSelectionEnd();
                if (isChecked) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                password.setSelection(start, end);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw text of both fields with no local check for empty input, so the
                // server reply decides the outcome. On success the untyped data object is cast to
                // InitializeResponse and applied app-wide.
                Application.getInstance().getWebService().login(email.getText().toString(), password.getText().toString(), new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        if (response.isSuccess()) {
                            InitializeResponse initializeResponse = (InitializeResponse) data;
                            Application.getInstance().applyInitialize(initializeResponse);
                            // The reply is asynchronous and the fragment may be detached by the
                            // time it arrives. The new state is applied either way, but
                            // onBackPressed leaves the screen only while the fragment is still
                            // added.
                            if (isAdded())
                                onBackPressed();
                        } else {
                            // Only the LOGIN_FAILED status gets the login-failed alert; any other
                            // failure status shows the generic unhandled-error alert.
                            if (response.getStatusId() == WebServiceConnector.LOGIN_FAILED) {
                                Application.getInstance().alert("alert_login_failed", "alert_button_ok");
                            } else {
                                Application.getInstance().alertError("alert_error_unhandled", "alert_button_ok");
                            }
                        }
                    }
                });
            }
        });

        newAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive button continues; cancel leaves the current session untouched.
                Application.getInstance().alert("alert_logout_confirm", "alert_button_cancel", "alert_button_ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Clears the token both in the persisted preferences and in memory
                            // before initialize is called. This way the following initialize call
                            // runs without the old login. commit writes synchronously, so the
                            // cleared value is stored before the request goes out.
                            SharedPreferences pref = Application.getInstance().getActivity().getSharedPreferences("com.dalbero.tvdcommerce", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("token", "");
                            edit.commit();
                            Application.getInstance().setToken("");
                            MainActivity activity = (MainActivity) getActivity();
                            String version = activity.getAppVersion();
                            // Once the server replies, logs out of Facebook, applies the new state
                            // and replaces home_container with SplashFragment. That transaction is
                            // added to the back stack under this class's name.
                            Application.getInstance().getWebService().initialize(version, "", new OnWebServiceResponse() {
                                @Override
                                public void onResponse(WebServiceResponse response, Object data) {
                                    LoginManager.getInstance().logOut();

                                    InitializeResponse initializeResponse = (InitializeResponse) data;
                                    Application.getInstance().applyInitialize(initializeResponse);

                                    Application.getInstance().getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.home_container, new SplashFragment())
                                            .addToBackStack(LoginSecondFragment.this.getClass().getName())
                                            .commit();
                                }
                            });
                        }
                    }
                });
            }
        });

        // First Facebook callback registration, made when the view is built; onResume repeats it.
        populateFacebook();
        return rootView;
    }

    private void callForgotPassword() {
        // The forgot-password screen is a plain view from ForgotPasswordFragment.createView, added
        // as a child of front_view inside this layout rather than through a fragment transaction.
        // Each click adds another such view.
        ViewGroup frontView = rootView.findViewById(R.id.front_view);
        ForgotPasswordFragment forgotView = new ForgotPasswordFragment();
        frontView.addView(forgotView.createView(rootView.getContext()));

    }

    /**
     * Initializes the Facebook SDK with the host activity, creates a fresh CallbackManager and
     * registers a login callback on the shared LoginManager. On success the Facebook access token
     * is exchanged through loginWithFacebook. A SUCCESS status then triggers a second initialize
     * round trip before the screen is left. Cancel and error outcomes are only logged, with
     * nothing shown to the user.
     */
    public void populateFacebook() {
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("Success", "Login");
                Application.getInstance().getWebService().loginWithFacebook(loginResult.getAccessToken().getToken(), new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        Log.d("FB", "response success: " + response.getStatusId());
                        // Compares the status ID with SUCCESS instead of calling isSuccess. Any
                        // other status ends here with only the log line above.
                        if (response.getStatusId() == WebServiceConnector.SUCCESS) {
                            // The user may have left this screen while the reply was on its way.
                            MainActivity activity = Application.getInstance().getActivity();
                            String version = activity.getAppVersion();
                            // Second round trip using the app version, whose InitializeResponse is
                            // applied the same way as after an email login.
                            Application.getInstance().getWebService().initialize(version, "", new OnWebServiceResponse() {
                                @Override
                                public void onResponse(WebServiceResponse response, Object data) {
                                    InitializeResponse initializeResponse = (InitializeResponse) data;
                                    Application.getInstance().applyInitialize(initializeResponse);
                                    if (isAdded())
                                        onBackPressed();
                                }
                            });


                        }

                    }
                });

            }

            // The user backed out of the Facebook dialog; only a debug log is written.
            @Override
            public void onCancel() {
                Log.d("FB", "Cancel");
            }

            // Facebook reported a failure; the message is logged and the screen stays as it is.
            @Override
            public void onError(FacebookException error) {
                Log.d("FB", "Error: o");
                Log.d("FB", "Error: " + error.getMessage());
            }
        });
    }

}
