/*
 * Shows the stored profile as read-only text and opens edit screens for details, categories,
 * addresses and password, each pushed on the back stack under this class's name. It also offers
 * Facebook login while the profile is not bound. populateFacebook creates a fresh CallbackManager
 * and registers a login callback, onActivityResult hands login results to that manager, and a
 * successful login is sent to the web service. Once the server returns success, the app is
 * reinitialized with its version and this screen goes back.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class PersonalInfoFragment extends TVDFragment {
    /**
     * Replaced on every populateFacebook call, which happens in both onCreateView and onResume.
     * onActivityResult forwards to whichever instance was created last; onCreateView sets it
     * before any login result can arrive.
     */
    CallbackManager callbackManager;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_personal_info, container, false);

		TextView firstName = rootView.findViewById(R.id.personal_info_first_name);
		TextView lastName = rootView.findViewById(R.id.personal_info_last_name);
		TextView ageRange = rootView.findViewById(R.id.personal_info_age_range);
		TextView incomeRange = rootView.findViewById(R.id.personal_info_income_range);
		TextView gender = rootView.findViewById(R.id.personal_info_gender);
		TextView email = rootView.findViewById(R.id.personal_info_email);
		TextView phoneNumber = rootView.findViewById(R.id.personal_info_phone);

		View changeInfo = rootView.findViewById(R.id.change_personal_info);
		View editCategory = rootView.findViewById(R.id.change_personal_category);
		View editBilling = rootView.findViewById(R.id.change_billing_address);
		View editShipping = rootView.findViewById(R.id.change_shipping_address);
		View editPassword = rootView.findViewById(R.id.change_password);
		View loginFacebook = rootView.findViewById(R.id.fb_login_button);

		firstName.setText(Application.getInstance().getPreference().getFirstName());
		lastName.setText(Application.getInstance().getPreference().getLastName());

		ageRange.setText(Application.getInstance().getPreference().getAgeRangeText());
		incomeRange.setText(Application.getInstance().getPreference().getIncomeRangeText());
		gender.setText(Application.getInstance().getPreference().getGenderText());
		phoneNumber.setText(Application.getInstance().getPreference().getPhone());
		email.setText(Application.getInstance().getPreference().getEmail());

		// A bound profile only hides the button; its click listener and the login callback are
		// still set up below.
		if(Application.getInstance().getPreference().getFacebookBind() == true)
		{
			loginFacebook.setVisibility(View.GONE);
		}

		changeInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.home_container, new PersonalEditInfoFragment())
				.addToBackStack(PersonalInfoFragment.this.getClass().getName())
				.commit();
			}
		});

		editCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.home_container, new PersonalEditCategoryFragmentV2())
				.addToBackStack(PersonalInfoFragment.this.getClass().getName())
				.commit();				
			}
		});
		
		editBilling.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Billing goes through the shared gotoAddressMenu helper, while shipping below
				// builds its own transaction.
				gotoAddressMenu(true);
			}
		});
		
		editShipping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shipping mode is stored on Application before ChangeAddressFragment is
				// created, because that fragment is given no arguments here.
				Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_SHIPPING);
				Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.home_container, new ChangeAddressFragment())
				.addToBackStack(PersonalInfoFragment.this.getClass().getName())
				.commit();				
			}
		});

		loginFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing this fragment makes the Facebook SDK start login from the fragment, so
				// the result comes back to this class's onActivityResult.
				LoginManager.getInstance().logInWithReadPermissions(
						PersonalInfoFragment.this,
						Arrays.asList("public_profile", "email"));
			}
		});

		editPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.home_container, new ChangePasswordFragment())
				.addToBackStack(PersonalInfoFragment.this.getClass().getName())
				.commit();				
			}
		});

		populateFacebook();

		return rootView;
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		populateFacebook();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result is what triggers the FacebookCallback registered in
		// populateFacebook. Without it, the login screen would close but none of the callbacks
		// would run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void populateFacebook()
	{
		// Runs on every call, and each call also replaces callbackManager and registers the
		// callback with the new instance.
		FacebookSdk.sdkInitialize(getActivity());
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d("Success","Login");

						// The Facebook access token string is passed to the app's web service.
						// Only a status equal to WebServiceConnector.SUCCESS leads on to
						// reinitialization.
						Application.getInstance().getWebService().loginWithFacebook(loginResult.getAccessToken().getToken(),new OnWebServiceResponse(){

							@Override
							public void onResponse(WebServiceResponse response, Object data) {
								Log.d("FB","response success: "+response.getStatusId());

								// 16 = login succeeded
								if(response.getStatusId() == WebServiceConnector.SUCCESS)
								{
									MainActivity activity = Application.getInstance().getActivity();
									final String appVersion = activity.getAppVersion();

									// The app version is sent with the request, and the reply is
									// applied through applyInitialize before this screen is left.
									Application.getInstance().getWebService().initialize(appVersion, "", new OnWebServiceResponse() {
										@Override
										public void onResponse(WebServiceResponse response, Object data) {
											InitializeResponse initializeResponse = (InitializeResponse) data;
											Application.getInstance().applyInitialize(initializeResponse);

											// Both responses arrive later, so the user may already
											// have left. Going back only while the fragment is
											// attached avoids acting on a detached fragment.
											if (isAdded())
												onBackPressed();
										}
									});
								}

					
							}

						});
					}

					@Override
					public void onCancel() {
						// Cancel and error are only logged, and the screen stays as it was.
						Log.d("FB","Cancel");
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d("FB","Error: o");
						Log.d("FB","Error: "+exception.getMessage());
					}
				});

	}

}
