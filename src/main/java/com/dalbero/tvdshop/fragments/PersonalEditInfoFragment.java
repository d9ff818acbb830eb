/*
 * Fills an edit form from the app-wide UserPreference, checks the typed email, first name and last
 * name, and sends an edited copy of the preference to the web service. Each spinner stores and
 * restores its choice as a list position, so the order of each list has to match the stored index.
 * When the web service calls back, the copy becomes the app's preference and a success alert is
 * shown. Closing that alert either reopens the shopping cart or goes back, depending on which
 * fragment was shown before this one.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalbero.library.BaseFragment;
import com.dalbero.library.validations.InputFilterManager;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.OnPreLoadFragmentListener;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;

public class PersonalEditInfoFragment extends TVDFragment {
	
	public PersonalEditInfoFragment(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_personal_info_edit, container, false);
		// Each view is final because the save listener below reads its value when the button is
		// tapped, not when the form is built.
		final EditText firstName = rootView.findViewById(R.id.edit_first_name);
		final EditText lastName = rootView.findViewById(R.id.edit_last_name);
		final Spinner ageRange = rootView.findViewById(R.id.edit_age_range);
		final Spinner incomeRange = rootView.findViewById(R.id.edit_income_range);
		final Spinner gender = rootView.findViewById(R.id.edit_gender);
		final EditText email = rootView.findViewById(R.id.edit_email);
		final EditText phone = rootView.findViewById(R.id.edit_phone);
		View save = rootView.findViewById(R.id.edit_save);
		
		UserPreference preference = Application.getInstance().getPreference();
		
		firstName.setText(preference.getFirstName());
		lastName.setText(preference.getLastName());
		email.setText(preference.getEmail());
		
		phone.setText(preference.getPhone());
		
		ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(this.getActivity(),R.layout.spinner_small_text,Application.getInstance().getAgeRangeList());
		ageRange.setAdapter(ageAdapter);
		// setSelection takes the stored value as a list position, so an age range of 2 selects the
		// third entry of getAgeRangeList(). Saving writes back getSelectedItemPosition(), so the
		// same index survives a load and save.
		ageRange.setSelection(preference.getAgeRange());
		ArrayAdapter<String> incomeAdapter = new ArrayAdapter<String>(this.getActivity(),R.layout.spinner_small_text,Application.getInstance().getIncomeRangeList());
		incomeRange.setAdapter(incomeAdapter);
		incomeRange.setSelection(preference.getIncomeRange());
		
		// The position in this array is the stored gender value: 0 selects the first entry, 1 the
		// second and 2 the third. Reordering the array changes what already-saved values mean.
		String[] genderList = {"ไม่ระบุ","ผู้ชาย","ผู้หญิง"};
		
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this.getActivity(),R.layout.spinner_small_text,genderList);
		gender.setAdapter(genderAdapter);
		gender.setSelection(preference.getGender());

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate input
				String emailInput = email.getText().toString();
				String firstNameInput = firstName.getText().toString();
				String lastNameInput = lastName.getText().toString();
				String phoneInput = phone.getText().toString();
				int validateResult;
				
				// Checks run in a fixed order: email, then first name, then last name. The first
				// failing check shows an alert named by its string key and returns, so nothing is
				// sent and later fields are not checked. Any result other than TOO_SHORT, TOO_LONG
				// or BAD_FORMAT counts as a pass.
				validateResult = InputFilterManager.validateEmail(emailInput);
				if (validateResult == InputFilterManager.TOO_SHORT) {
					Application.getInstance().alertValidation("alert_validate_email_min_length","alert_button_ok");
					return;
				}
				validateResult = InputFilterManager.validateEmail(emailInput);
				if (validateResult == InputFilterManager.TOO_SHORT) {
					Application.getInstance().alertValidation("alert_validate_email_min_length","alert_button_ok");
					return;
				}
				if (validateResult == InputFilterManager.TOO_LONG) {
					Application.getInstance().alertValidation("alert_validate_email_max_length","alert_button_ok");
					return;
				}
				if (validateResult == InputFilterManager.BAD_FORMAT) {
					Application.getInstance().alertValidation("alert_validate_email_format","alert_button_ok");
					return;
				}

				validateResult = InputFilterManager.validateFirstName(firstNameInput);
				if (validateResult == InputFilterManager.TOO_SHORT) {
					Application.getInstance().alertValidation("alert_validate_first_name_min_length","alert_button_ok");
					return;
				}
				if (validateResult == InputFilterManager.TOO_LONG) {
					Application.getInstance().alertValidation("alert_validate_first_name_max_length","alert_button_ok");
					return;
				}
				if (validateResult == InputFilterManager.BAD_FORMAT) {
					Application.getInstance().alertValidation("alert_validate_first_name_format","alert_button_ok");
					return;
				}

				validateResult = InputFilterManager.validateLastName(lastNameInput);
				if (validateResult == InputFilterManager.TOO_SHORT) {
					Application.getInstance().alertValidation("alert_validate_last_name_min_length","alert_button_ok");
					return;
				}
				if (validateResult == InputFilterManager.TOO_LONG) {
					Application.getInstance().alertValidation("alert_validate_last_name_max_length","alert_button_ok");
					return;
				}
				if (validateResult == InputFilterManager.BAD_FORMAT) {
					Application.getInstance().alertValidation("alert_validate_last_name_format","alert_button_ok");
					return;
				}
				
				// Starts from the current preference passed to the UserPreference constructor,
				// then overwrites only the fields this form edits. The app's preference is
				// replaced only in the callback below, so input that fails validation never
				// reaches it.
				final UserPreference newPreference = new UserPreference(Application.getInstance().getPreference());
				newPreference.setFirstName(firstNameInput);
				newPreference.setLastName(lastNameInput);
				newPreference.setAgeRange(ageRange.getSelectedItemPosition());
				newPreference.setIncomeRange(incomeRange.getSelectedItemPosition());
				newPreference.setGender(gender.getSelectedItemPosition());
				newPreference.setEmail(emailInput);
				newPreference.setPhone(phoneInput);
				
				// The callback does not read response or data; whenever it runs, it stores the new
				// copy and shows the success alert.
				Application.getInstance().getWebService().updateUserPreference(newPreference,false, new OnWebServiceResponse() {
					@Override
					public void onResponse(WebServiceResponse response, Object data) {
						Application.getInstance().setPreference(newPreference);
						Application.getInstance().alert("alert_update_profile_success","alert_button_ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// If the user came from the cart, they are sent to the cart again,
								// and onPreLoadFragment pops two back-stack entries just before
								// the cart loads. From any other screen, the app simply goes back
								// one step.
								if (BaseFragment.getPreviousFragment() instanceof CartFragment) {
									gotoShoppingCart(true, true, new OnPreLoadFragmentListener() {
										@Override
										public void onPreLoadFragment() {
											FragmentManager manager = getFragmentManager();
											manager.popBackStack();
											manager.popBackStack();
										}
									});
								} else {
									onBackPressed();
								}
							}
						});
					}
				});
			}
		});
		
		return rootView;
	}	
}
