/*
 * Collects card details for a payment, either through an on-screen form or straight from the
 * parameters passed in. It validates them and hands an XML payment request to a loader. onCreate
 * reads the My2c2pSDK parcel and sets up the key, then either builds the form or validates and
 * starts loader 1 at once; onResume turns any error recorded by then into a failed result. In form
 * mode, onClick checks the fields, copies them into the shared sdkParams, and calls validateInput
 * and then createLoaderCallbacks. errorMessage is the shared error channel: validateInput only
 * runs checks while it is empty, so callers clear it first.
 */
package com.garrovo.my2c2psdk.cores;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.common.CommonUtils;
import com.garrovo.my2c2psdk.common.Country;
import com.garrovo.my2c2psdk.common.PaymentException;
import com.garrovo.my2c2psdk.common.ProgressHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so onClick tells the buttons and the bank country field apart by
 * comparing the clicked view with the stored references.
 */
public class My3DSActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * General Variables and Objects
	 */
	My2c2pSDK sdkParams;

	/**
	 * UI Components
	 */
	private LinearLayout rootLayout, cardDetailsLayout, storedCardLayout;
	/**
	 * maskedCardNoView holds the spaced, masked card number built by showCardState, and onClick
	 * later sends that text as the pan of a stored-card payment.
	 */
	private TextView productDetailsView, invoiceNoView, amountView, maskedExpiryView, maskedCardNoView;
	private Button changeCardButton;
	/**
	 * cvv2Input belongs to the manual card form and cvvInput to the stored-card layout; onClick
	 * reads one or the other depending on which layout is active.
	 */
	private EditText cardNoInput, expiryDateInput, cvv2Input, cvvInput, cardHolderInput, bankCountryInput, bankNameInput, emailInput;
	private CheckBox storeCardCheckBox;
	private Button submitButton, cancelButton;
	private ImageButton infoButton, info2Button;
	/**
	 * Created on the first info button press and reused after that; onDestroy dismisses it so the
	 * dialog window does not outlive the activity.
	 */
	private CvvDialog cvvDialog;

	/**
	 * Variables
	 */
	private String storedCardToken, countryCode;
	/**
	 * errorMessage stays null until a parameter parcel is read, "" means no error so far, and any
	 * non-empty text makes onResume finish the activity. hashValue stays "" unless validateInput
	 * runs with a version of 8.0 or above.
	 */
	private String errorMessage = null, hashValue = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no extras, sdkParams stays null and onResume later finishes with code 201.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			this.sdkParams = extras.getParcelable(My2c2pSDK.PARAMS);

			if (this.sdkParams != null) {
				// Marks that parameters were read; onResume and validateInput both treat "" as no
				// error, while null stays only when no parcel arrived.
				this.errorMessage = "";
				try {
					// A PaymentException from initPK skips the rest of this block, including
					// setContentView, and leaves "Invalid My2c2pKey" for onResume to report.
					My2c2pConfig.initPK(this, sdkParams.privateKey);
					// The production flag is copied into the shared config instance so that later
					// lookups through My2c2pConfig see the same mode as sdkParams.
					My2c2pConfig.getInstance(this).isProductionMode = this.sdkParams.isProductionMode;

					if (this.sdkParams.isPaymentUI) {
						setContentView(R.layout.activity_my2c2p_payment);

						this.rootLayout = this.findViewById(R.id.ll_root);
						this.cardDetailsLayout = this.findViewById(R.id.ll_cardDetails);
						this.storedCardLayout = this.findViewById(R.id.ll_storeCardDetails);

						RelativeLayout storeCardContainer = this.findViewById(R.id.ll_storeCard);

						this.infoButton = this.findViewById(R.id.ib_info);
						this.info2Button = this.findViewById(R.id.ib_info2);
						this.changeCardButton = this.findViewById(R.id.btn_changeCard);

						this.productDetailsView = this.findViewById(R.id.tv_productDetails);
						this.invoiceNoView = this.findViewById(R.id.tv_invoiceNo);
						this.amountView = this.findViewById(R.id.tv_amount);
						this.maskedExpiryView = this.findViewById(R.id.tv_maskedExpiryDate);
						this.maskedCardNoView = this.findViewById(R.id.tv_maskedCardNo);

						this.cardNoInput = this.findViewById(R.id.et_cardNo);
						this.expiryDateInput = this.findViewById(R.id.et_expiryDate);
						this.cvv2Input = this.findViewById(R.id.et_cvv2);
						this.cvvInput = this.findViewById(R.id.et_cvv);
						this.cardHolderInput = this.findViewById(R.id.et_cardHolderName);
						this.bankCountryInput = this.findViewById(R.id.et_bankCountry);
						this.bankNameInput = this.findViewById(R.id.et_bankName);
						this.emailInput = this.findViewById(this.getResources().getIdentifier("et_email", "id", this.getPackageName()));
						this.storeCardCheckBox = this.findViewById(R.id.cb_storeCard);

						this.submitButton = this.findViewById(R.id.btn_submit);
						this.cancelButton = this.findViewById(R.id.btn_cancel);

						this.submitButton.setOnClickListener(this);
						this.cancelButton.setOnClickListener(this);
						this.bankCountryInput.setOnClickListener(this);
						this.changeCardButton.setOnClickListener(this);
						this.infoButton.setOnClickListener(this);
						this.info2Button.setOnClickListener(this);

						// Init variable
						this.storedCardToken = "";
						this.countryCode = "";

						// Init saved card data
						String savedCardToken = this.sdkParams.storedCardUniqueID;
						String savedMaskedCardNo = this.sdkParams.pan;

						this.storeCardCheckBox.setChecked(false);

						// When storing is enabled the box starts checked; when it is hidden it
						// stays unchecked, so onClick copies false into isSaveStoredCard.
						if (this.sdkParams.isEnableStoreCard) {
							storeCardContainer.setVisibility(View.VISIBLE);
							this.storeCardCheckBox.setChecked(true);
						} else {
							storeCardContainer.setVisibility(View.GONE);
						}

						// A non-empty stored card id from the caller opens the stored-card layout,
						// which needs only a CVV; otherwise the full card form is shown.
						if (CommonUtils.isNotEmpty(savedCardToken)) {
							// Saved card state
							this.showCardState(true, savedCardToken, savedMaskedCardNo);
						} else {
							// Manual input card state
							this.showCardState(false, "", "");
						}

						this.productDetailsView.setText(this.sdkParams.description);
						this.invoiceNoView.setText(this.sdkParams.uniqueTransactionCode);
						// %.2f follows the default locale, which can use a comma as the decimal
						// separator, so 1234.5 may format as "1234,50" and is turned into
						// "1234.50" here.
						String tempDecimal = String.format("%.2f", this.sdkParams.amount);

						if (tempDecimal.indexOf(",") != -1) {
							tempDecimal = tempDecimal.replace(",", ".");
						}

						this.amountView.setText(Country.getCurrencySymbol(this.sdkParams.currencyCode) + " " + tempDecimal);
					} else {
						// Without a UI the payment starts at once. If validation fails,
						// errorMessage keeps the reason and onResume, which runs after onCreate,
						// sends it as a failure with an empty response code.
						if (this.validateInput()) {
							// restartLoader replaces any earlier loader with id 1.
							// createLoaderCallbacks runs first and builds the request from
							// sdkParams as they are at this moment.
							this.getSupportLoaderManager().restartLoader(1, null, this.createLoaderCallbacks());
						}
					}
				} catch (PaymentException e) {
					this.errorMessage = "Invalid My2c2pKey";
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Finishes the activity with a failed My2c2pResponse whose status is "F". The given code and
	 * description are defaults that a "resCode" or "resDesc" entry in resObj overrides.
	 * Package-private access lets other classes in this package call it.
	 */
	void sendResponse(String respCode, String errDesc, JSONObject resObj) {
		// If a response object exists, overwrite the detail of errors
		// Else, construct the error object
		try {
			My2c2pResponse resp = new My2c2pResponse();
			resp.setStatus("F");
			resp.setRespCode(respCode);
			resp.setFailReason(errDesc);

			// With resObj null, the caller's code and text stand; for example, sendResponse("201",
			// "My2c2pSDK param is not set", null) returns exactly those.
			if (resObj != null) {
				if (resObj.has("resDesc")) {
					resp.setFailReason(resObj.getString("resDesc"));
				}

				if (resObj.has("resCode")) {
					resp.setRespCode(resObj.getString("resCode"));
				}
			}

			Intent returnIntent = new Intent();
			returnIntent.putExtra(My2c2pResponse.RESPONSE, resp);
			// Failures are still returned as RESULT_OK, so callers must read the status inside the
			// response, not the result code, to detect them.
			this.setResult(RESULT_OK, returnIntent);
			this.finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result under request code 2 is passed unchanged to this activity's own caller, and the
		// activity then closes.
		if (requestCode == 2) {
			// Return result back another level up
			this.setResult(resultCode, data);
			this.finish();
		} else if (requestCode == 3) {
			// Request code 3 is the country picker started from onClick; its chosen code is what
			// onClick later sends as panCountry.
			if (data != null) {
				Bundle extras = data.getExtras();
				Country selectedCountry = extras.getParcelable("selectedCountry");

				if (selectedCountry != null) {
					this.bankCountryInput.setText(selectedCountry.getName());
					this.countryCode = selectedCountry.getCode();
				}
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again whenever the activity comes back to the front, such as
		// after the country picker, so any non-empty errorMessage at that time ends the activity.
		if (this.sdkParams == null) {
			this.sendResponse("201", "My2c2pSDK param is not set", null);
		} else {
			String errCode = "";
			// In form mode the required parameters are checked in order, and each failing check
			// replaces errorMessage with its own text and code. For example, an empty merchantID
			// gives code "03" even if initPK had already failed.
			if (this.sdkParams.isPaymentUI) {
				// Validate for no UI is done inside the validateInput() already
				if (CommonUtils.isEmpty(this.sdkParams.merchantID)) {
					this.errorMessage = "Merchant ID is required";
					errCode = "03";
				} else if (CommonUtils.isEmpty(this.sdkParams.description)) {
					this.errorMessage = "Description is required";
					errCode = "303";
				} else if (CommonUtils.isEmpty(this.sdkParams.uniqueTransactionCode)) {
					this.errorMessage = "UniqueTransactionID is required";
					errCode = "412";
				} else if (CommonUtils.isEmpty(this.sdkParams.currencyCode)) {
					this.errorMessage = "CurrencyCode is required";
					errCode = "406";
				} else if (this.sdkParams.amount <= 0) {
					this.errorMessage = "Amount cannot be less than 0";
					errCode = "13";
				} else if (CommonUtils.isNotEmpty(this.sdkParams.storedCardUniqueID) && CommonUtils.isEmpty(this.sdkParams.pan)) {
					this.errorMessage = "PAN is required";
					errCode = "14";
				}
			}

			// In non-UI mode errCode stays "", so a failure from validateInput in onCreate is sent
			// with an empty code and the validation text.
			if (CommonUtils.isNotEmpty(this.errorMessage)) {
				this.sendResponse(errCode, this.errorMessage, null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (this.cvvDialog != null) {
			this.cvvDialog.dismiss();
		}
		this.sdkParams = null;
		this.rootLayout = null;
		this.cardDetailsLayout = null;
		this.storedCardLayout = null;
		this.productDetailsView = null;
		this.invoiceNoView = null;
		this.amountView = null;
		this.maskedExpiryView = null;
		this.maskedCardNoView = null;
		this.cardNoInput = null;
		this.expiryDateInput = null;
		this.cvv2Input = null;
		this.cvvInput = null;
		this.cardHolderInput = null;
		this.bankCountryInput = null;
		this.bankNameInput = null;
		this.emailInput = null;
		this.storeCardCheckBox = null;
		this.submitButton = null;
		this.cancelButton = null;
		// storedCardToken is reset to "" rather than null, matching the empty-means-manual-entry
		// convention used in onClick.
		this.storedCardToken = "";
		this.countryCode = null;
		super.onDestroy();
	}

	/**
	 * Switches between the stored-card layout and the manual form. It keeps storedCardToken in
	 * step with the layout: non-empty only while the stored card is shown, and that token decides
	 * which checks onClick runs.
	 */
	private void showCardState(boolean isStoredCard, String storedCardToken, String maskedPan) {
		if (isStoredCard) {
			this.cardDetailsLayout.setVisibility(View.GONE);
			this.storedCardLayout.setVisibility(View.VISIBLE);
			// Masked card no
			String tempMaskedPan = maskedPan;
			if (tempMaskedPan != null && tempMaskedPan.length() > 12) {
				// For a 16-digit pan "4111111111111111" this keeps "4111", puts eight asterisks in
				// place of positions 4 to 11 and keeps "1111". The three inserts then give "4111
				// **** **** 1111"; values of 12 characters or fewer are shown as given.
				tempMaskedPan = tempMaskedPan.substring(0, 4) + "**************".substring(0, 8) + tempMaskedPan.substring(12);
				tempMaskedPan = new StringBuilder(tempMaskedPan).insert(4, " ").toString();
				tempMaskedPan = new StringBuilder(tempMaskedPan).insert(9, " ").toString();
				tempMaskedPan = new StringBuilder(tempMaskedPan).insert(14, " ").toString();
			}
			// The text set here, spaces included, is what onClick reads back as sdkParams.pan for
			// a stored-card payment.
			this.maskedCardNoView.setText(tempMaskedPan);
			// Hidden expiry date and show only CVV2
			this.maskedExpiryView.setText("XXXX");
			// Token of the stored card
			this.storedCardToken = storedCardToken;
		} else {
			this.cardDetailsLayout.setVisibility(View.VISIBLE);
			this.storedCardLayout.setVisibility(View.GONE);
			// The manual form is prefilled with the caller's holder name and, if the layout has an
			// email field, the holder email.
			this.cardHolderInput.setText(this.sdkParams.cardHolderName);

			if (this.emailInput != null) {
				this.emailInput.setText(this.sdkParams.cardHolderEmail);
			}

			this.storedCardToken = "";
		}
	}

	@Override
	public void onClick(View view) {
		// Moving focus to the root layout first takes focus off whichever input field had it
		// before any branch runs.
		this.rootLayout.requestFocus();
		if (view == this.cancelButton) {
			Intent returnIntent = new Intent();
			My2c2pResponse resp = new My2c2pResponse();
			// A cancel gives status "C", code "301" and RESULT_CANCELED, unlike failures, which
			// use RESULT_OK with status "F".
			resp.setStatus("C");
			resp.setRespCode("301");
			resp.setFailReason("The transaction is canceled");
			returnIntent.putExtra(My2c2pResponse.RESPONSE, resp);
			this.setResult(RESULT_CANCELED, returnIntent);
			this.finish();
		} else if (view == this.infoButton || view == this.info2Button) {
			// The dialog is built on first use and reused by both info buttons.
			if (this.cvvDialog == null) {
				this.cvvDialog = new CvvDialog(this);
			}
			this.cvvDialog.show();
		} else if (view == this.bankCountryInput) {
			Intent intent = new Intent(this, CountryActivity.class);
			intent.putExtra("selectedCountryCode", this.countryCode);
			// The current country code is passed so the picker can mark it; request code 3 routes
			// the answer to onActivityResult.
			this.startActivityForResult(intent, 3);
		} else if (view == this.changeCardButton) {
			// Clearing the stored card id and pan in sdkParams makes a later submit take the
			// manual-card path and send version 7.0.
			this.sdkParams.storedCardUniqueID = "";
			this.sdkParams.pan = "";
			this.showCardState(false, "", "");
		} else if (view == this.submitButton) {
			String formError = null;
			CardType cardType = CardType.NONE;
			// An empty token means the manual form is active and every field is checked; otherwise
			// only the stored-card CVV is checked.
			if (CommonUtils.isEmpty(this.storedCardToken)) {
				String tempPan = this.cardNoInput.getText().toString().trim();
				// Card type needs at least three digits. The single-digit checks for 4 and 5 come
				// before the two-digit prefixes 30, 34, 35 and 60, so "3782..." starts with "37",
				// stays NONE and fails with the card_none message.
				if (tempPan.length() > 2) {
					String firstDigit = tempPan.substring(0, 1);
					String firstTwoDigits = tempPan.substring(0, 2);
					// Decide the card type according to the first two digits
					if (firstDigit.equals("4")) {
						cardType = CardType.VISA;
					} else if (firstDigit.equals("5")) {
						cardType = CardType.MASTER;
					} else if (firstTwoDigits.equals("30")) {
						cardType = CardType.DINNERS_CLUB;
					} else if (firstTwoDigits.equals("34")) {
						cardType = CardType.AMERICAN_EXPRESS;
					} else if (firstTwoDigits.equals("35")) {
						cardType = CardType.JCB;
					} else if (firstTwoDigits.equals("60")) {
						cardType = CardType.DISCOVER;
					}
				}

				// Basic input validation step
				if (CommonUtils.isEmpty(tempPan)) {
					// Card number is empty
					formError = this.getResources().getString(R.string.my2c2pSDK_err_empty_card);
					// The checks run top to bottom and stop at the first failure, which gives a
					// single toast and moves focus to the field at fault.
					this.cardNoInput.requestFocus();
				} else if (cardType == CardType.NONE) {
					formError = this.getResources().getString(R.string.my2c2pSDK_err_card_none);
					this.cardNoInput.requestFocus();
				} else if (cardType == CardType.AMERICAN_EXPRESS && tempPan.length() != 15) {
					formError = this.getResources().getString(R.string.my2c2pSDK_err_card_length, "15");
					this.cardNoInput.requestFocus();
				} else if (cardType == CardType.DINNERS_CLUB && tempPan.length() != 14) {
					formError = this.getResources().getString(R.string.my2c2pSDK_err_card_length, "14");
					this.cardNoInput.requestFocus();
				} else if ((cardType == CardType.MASTER || cardType == CardType.VISA || cardType == CardType.JCB || cardType == CardType.DISCOVER) && tempPan.length() != 16) {
					formError = this.getResources().getString(R.string.my2c2pSDK_err_card_length, "16");
					this.cardNoInput.requestFocus();
				} else if (!CommonUtils.isValidLuhn(tempPan)) {
					// Card number is not in correct format
					formError = this.getResources().getString(R.string.my2c2pSDK_err_invalid_pan);
					this.cardNoInput.requestFocus();
				} else if (CommonUtils.isEmpty(this.cardHolderInput.getText())) {
					// Card holder name is empty
					formError = this.getResources().getString(R.string.my2c2pSDK_err_empty_card_holder);
					this.cardHolderInput.requestFocus();
				} else if (CommonUtils.containsSpecialChars(this.cardHolderInput.getText().toString())) {
					// Card holder name has special characters
					formError = this.getResources().getString(R.string.my2c2pSDK_err_invalid_card_holder);
					this.cardHolderInput.requestFocus();
				} else if (CommonUtils.isEmpty(this.expiryDateInput.getText())) {
					// Expiry date not selected
					formError = this.getResources().getString(R.string.my2c2pSDK_err_empty_expiry_date);
					this.expiryDateInput.requestFocus();
				} else if (this.expiryDateInput.getText().toString().trim().length() != 4) {
					// Expiry date not entered for 4 digit
					formError = this.getResources().getString(R.string.my2c2pSDK_err_invalid_expiry_date);
					this.expiryDateInput.requestFocus();
				} else if (Integer.parseInt(this.expiryDateInput.getText().toString().substring(0, 2)) > 12) {
					// Expiry date month input > 12
					formError = this.getResources().getString(R.string.my2c2pSDK_err_invalid_expiry_date);
					this.expiryDateInput.requestFocus();
				} else if (CommonUtils.isEmpty(this.cvv2Input.getText().toString())) {
					// CVV2 input is empty
					formError = this.getResources().getString(R.string.my2c2pSDK_err_empty_cvv2);
					// CVV2 must be 3 or 4 characters after trimming; "12" and "12345" both get the
					// invalid_cvv2 message.
					this.cvv2Input.requestFocus();
				} else if (this.cvv2Input.getText().toString().trim().length() < 3 || this.cvv2Input.getText().toString().trim().length() > 4) {
					// CVV2 input format is not 3 or 4 digits
					formError = this.getResources().getString(R.string.my2c2pSDK_err_invalid_cvv2);
					this.cvv2Input.requestFocus();
				} else if (CommonUtils.isEmpty(this.bankCountryInput.getText())) {
					// Bank country is not selected
					formError = this.getResources().getString(R.string.my2c2pSDK_err_empty_country);
				} else if (this.emailInput != null && this.emailInput.getText().toString().trim().length() > 0 && !(CommonUtils.isValidEmail(this.emailInput.getText().toString()))) {
					// Card holder email is not empty but has wrong format
					formError = this.getResources().getString(R.string.my2c2pSDK_err_invalid_email);
					// Email is optional: only a non-empty value in the wrong format is rejected,
					// and a layout without the email field skips this check.
					this.emailInput.requestFocus();
				}
			} else {
				// The stored-card path checks only that the CVV has 3 or 4 characters, since the
				// card number and expiry are not entered.
				if (this.cvvInput.getText().toString().trim().length() < 3 || this.cvvInput.getText().toString().trim().length() > 4) {
					// CVV input format is not 3 or 4 digits
					formError = this.getResources().getString(R.string.my2c2pSDK_err_invalid_cvv2);
					this.cvvInput.requestFocus();
				}
			}

			if (formError != null) {
				// Show if error, else process the payment
				CommonUtils.showToast(this, formError);
			} else {
				// validateInput only checks while errorMessage is empty, so a message left from an
				// earlier attempt must be cleared first.
				this.errorMessage = "";
				// Turn off unused feature
				this.sdkParams.isRecurring = false;
				// With recurring and installment turned off and secretKey emptied, the recurring
				// and installment blocks of validateInput are skipped. At versions 7.0 and 7.1,
				// below 8.0, no hash is computed either.
				this.sdkParams.invoicePrefix = "";
				this.sdkParams.recurringInterval = -1;
				this.sdkParams.recurringCount = -1;
				this.sdkParams.recurringAmount = 0;
				this.sdkParams.isAllowAccumulate = false;
				this.sdkParams.maxAccumulateAmt = 0;
				this.sdkParams.isIppTransaction = false;
				this.sdkParams.installmentPeriod = -1;
				this.sdkParams.interestType = "";
				this.sdkParams.chargeNextDate = "";
				this.sdkParams.promotion = "";
				this.sdkParams.secretKey = "";
				this.sdkParams.payCategoryID = "";
				// Read store card option
				this.sdkParams.isSaveStoredCard = this.storeCardCheckBox.isChecked();
				// Read form values
				if (CommonUtils.isNotEmpty(this.sdkParams.storedCardUniqueID)) {
					// Saved card
					this.sdkParams.version = "7.1";
					// The token comes from showCardState. Version 7.1 meets the stored-card
					// minimum checked at the end of validateInput, and a non-empty id keeps the
					// full card checks from running.
					this.sdkParams.storedCardUniqueID = this.storedCardToken;
					this.sdkParams.pan = this.maskedCardNoView.getText().toString();
					this.sdkParams.securityCode = this.cvvInput.getText().toString();
				} else {
					// Manual input card
					this.sdkParams.version = "7.0";
					this.sdkParams.storedCardUniqueID = "";
					this.sdkParams.pan = this.cardNoInput.getText().toString();
					this.sdkParams.panBank = this.bankNameInput.getText().toString();
					// countryCode is "" until the picker returns, but the form check on the bank
					// country text makes a choice required before reaching here.
					this.sdkParams.panCountry = this.countryCode;
					this.sdkParams.securityCode = this.cvv2Input.getText().toString();
					this.sdkParams.cardExpireMonth = this.expiryDateInput.getText().toString().substring(0, 2);
					// The two-digit year gets a "20" prefix, so "0927" becomes month "09" and year
					// "2027", which meets the four-digit year check in validateInput.
					this.sdkParams.cardExpireYear = "20" + this.expiryDateInput.getText().toString().substring(2);
					this.sdkParams.cardHolderName = this.cardHolderInput.getText().toString();

					if (this.emailInput != null) {
						this.sdkParams.cardHolderEmail = this.emailInput.getText().toString();
					}
				}

				// On success the loader starts with the values just copied into sdkParams; on
				// failure the text is shown and the form stays open.
				if (this.validateInput()) {
					this.getSupportLoaderManager().restartLoader(1, null, this.createLoaderCallbacks());
				} else {
					CommonUtils.showToast(this, this.errorMessage);
					// Shown as a toast. Left set, it would make onResume close the screen as a failure.
					this.errorMessage = "";
				}
			}
		}
	}

	// Validate input and return true if no error was found
	private boolean validateInput() {
		// Every block below runs only while errorMessage is empty, so the first failure wins and
		// the result is true only if no block sets a message. A caller that leaves an old message
		// set gets false without any check running.
		try {
			double version = 0;

			try {
				// "7.0" parses to 7.0. A value that does not parse leaves version at 0 and sets a
				// message, so every later block is skipped.
				version = Double.parseDouble(this.sdkParams.version);
			} catch (Exception e) {
				this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_version);
				e.printStackTrace();
			}

			// Truncate description to 46 characters
			if (this.sdkParams.description.length() > 46) {
				// A 50-character description becomes its first 46 characters plus "...", 49 in
				// all, before the special-character check runs on it.
				this.sdkParams.description = this.sdkParams.description.substring(0, 46) + "...";
			}

			if (CommonUtils.isEmpty(this.errorMessage)) {
				// Basic parameter validation
				if (CommonUtils.isEmpty(this.sdkParams.version)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_version);
				} else if (CommonUtils.isEmpty(this.sdkParams.merchantID)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_merchantID);
				} else if (CommonUtils.isEmpty(this.sdkParams.uniqueTransactionCode)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_uniqueTransactionCode);
				} else if (CommonUtils.isEmpty(this.sdkParams.description)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_description);
				} else if (CommonUtils.containsSpecialChars(this.sdkParams.description)) {
					// Description must not contain special characters
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_description);
				} else if (CommonUtils.isEmpty(this.sdkParams.amount)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_amount);
				} else if (this.sdkParams.amount <= 0) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_amount);
				} else if (CommonUtils.isEmpty(this.sdkParams.currencyCode)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_currencyCode);
				} else if (version != 8.3) {
					// The security code is checked for every version except 8.3. The request3DS
					// branch is therefore reached only at exactly 8.3, where any non-empty value
					// other than Y, N or F, in any case, is rejected.
					if (CommonUtils.isEmpty(this.sdkParams.securityCode)) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_securityCode);
					} else if (this.sdkParams.securityCode.matches("\\d+(\\.\\d+)?") == false) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_securityCode);
					} else if (this.sdkParams.securityCode.length() < 3 || this.sdkParams.securityCode.length() > 4) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_length_securityCode);
					}
				} else if (!CommonUtils.isEmpty(this.sdkParams.request3DS)) {
					// request3DS accepts only "Y", "N" or "F"
					if(!sdkParams.request3DS.equalsIgnoreCase("Y") && !sdkParams.request3DS.equalsIgnoreCase("N") && !sdkParams.request3DS.equalsIgnoreCase("F") ) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_request3DS);
					}
                }
			}

			// New transaction with full form checking
			if (CommonUtils.isEmpty(this.errorMessage) && CommonUtils.isEmpty(this.sdkParams.storedCardUniqueID)) {
				// Only new cards get here. Version 7.1 is kept for stored cards and rejected, and
				// version 8.3 skips the card field checks completely.
				if (version == 7.1) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_version70);
				} else if (version != 8.3) {
					if (CommonUtils.isEmpty(this.sdkParams.pan)) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_pan);
					} else if (this.sdkParams.pan.length() < 14 || this.sdkParams.pan.length() > 16) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_length_pan);
					} else if (!CommonUtils.isValidLuhn(this.sdkParams.pan)) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_pan);
					} else if (CommonUtils.isEmpty(this.sdkParams.cardExpireMonth)) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_expiryMonth);
					} else if (this.sdkParams.cardExpireMonth.matches("\\d+(\\.\\d+)?") == false || this.sdkParams.cardExpireMonth.length() != 2 || Integer.parseInt(this.sdkParams.cardExpireMonth) < 0 || Integer.parseInt(this.sdkParams.cardExpireMonth) > 12) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_expiryMonth);
					} else if (CommonUtils.isEmpty(this.sdkParams.cardExpireYear)) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_expiryYear);
					} else if (this.sdkParams.cardExpireYear.matches("\\d+(\\.\\d+)?") == false || this.sdkParams.cardExpireYear.length() != 4) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_expiryYear);
					} else if (CommonUtils.isEmpty(this.sdkParams.cardHolderName)) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_cardHolderName);
					} else if (version >= 8.0 && !CommonUtils.isEmpty(this.sdkParams.cardHolderEmail) && !CommonUtils.isValidEmail(this.sdkParams.cardHolderEmail)) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_cardHolderEmail);
					} else if (CommonUtils.isEmpty(this.sdkParams.panCountry)) {
						this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_panCountry);
					}
				}
			}

			// Installment payment validation
			if (CommonUtils.isEmpty(this.errorMessage) && this.sdkParams.isIppTransaction) {
				// Installment payments need version 8.2 or above, a period other than -1, which
				// means unset, and an interest type of C or M in any case.
				if (version < 8.2) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_version82);
				} else if (this.sdkParams.installmentPeriod == -1) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_installmentPeriod);
				} else if (CommonUtils.isEmpty(this.sdkParams.interestType)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_interestType);
				} else if (!(this.sdkParams.interestType.equalsIgnoreCase("C") || this.sdkParams.interestType.equalsIgnoreCase("M"))) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_interestType);
				}
			}

			// Recurring validation
			if (CommonUtils.isEmpty(this.errorMessage) && this.sdkParams.isRecurring) {
				// Recurring needs version 8.0 or above and a positive amount. An interval of -1
				// means unset and one above 365 is rejected, a count of -1 means unset, and the
				// accumulate limit is checked only when accumulation is allowed.
				if (version < 8.0) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_version80);
				} else if (CommonUtils.isEmpty(this.sdkParams.invoicePrefix)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_invoicePrefix);
				} else if (CommonUtils.isEmpty(this.sdkParams.recurringAmount)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_recurringAmount);
				} else if (this.sdkParams.recurringAmount <= 0) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_recurringAmount);
				} else if (this.sdkParams.recurringInterval == -1) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_recurringInterval);
				} else if (this.sdkParams.recurringInterval > 365) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_recurringInterval);
				} else if (this.sdkParams.recurringCount == -1) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_recurringCount);
				} else if (this.sdkParams.isAllowAccumulate && CommonUtils.isEmpty(this.sdkParams.maxAccumulateAmt)) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_maxAccumulateAmount);
				} else if (this.sdkParams.isAllowAccumulate && this.sdkParams.maxAccumulateAmt <= 0) {
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_maxAccumulateAmount);
				}
			}

			// Rest of the final validation
			if (CommonUtils.isEmpty(this.errorMessage)) {
				// From version 8.0 the request carries a hash: a given hashKey is used unchanged,
				// otherwise one is computed from secretKey, and having neither fails validation.
				if (version >= 8.0) {
					// Use the given hash key or generate the hash value from the secret key
					if (CommonUtils.isEmpty(this.sdkParams.hashKey)) {
						if (CommonUtils.isEmpty(this.sdkParams.secretKey)) {
							this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_empty_secretKey);
						} else {
							String tempAmt = CommonUtils.formatAmount(this.sdkParams.currencyCode, this.sdkParams.amount);
							// The HMAC-SHA1 message is merchantID, then uniqueTransactionCode,
							// then the formatted amount, joined with no separator; merchant "M1",
							// code "T1" and formatted amount A give "M1T1A".
							this.hashValue = CommonUtils.computeHmacSha1(this.sdkParams.merchantID + this.sdkParams.uniqueTransactionCode + tempAmt, this.sdkParams.secretKey);
						}
					} else {
						this.hashValue = this.sdkParams.hashKey;
					}
				}

				// Stored card requires version 7.1 or above
				if (CommonUtils.isEmpty(this.errorMessage) && CommonUtils.isNotEmpty(this.sdkParams.storedCardUniqueID) && version < 7.1) {
					// A stored card id with a version below 7.1 fails here, even when every other
					// check has passed.
					this.errorMessage = this.getResources().getString(R.string.my2c2pSDK_invalid_version71);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// Exceptions thrown while checking are turned into the error text, so validateInput
			// reports them through its result rather than throwing.
			this.errorMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			// A NullPointerException can carry no message, so the exception itself names the failure.
			this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		// True only when no block set a message; the text stays in errorMessage for the caller to
		// show or for onResume to report.
		return CommonUtils.isEmpty(this.errorMessage);
	}

	/**
	 * Builds the XML request from sdkParams and hashValue and returns the loader callback that
	 * sends it. Call it only after validateInput, since hashValue is set there.
	 */
	private LoaderManager.LoaderCallbacks<JSONObject> createLoaderCallbacks() {
		// If the shared config holds no private key, it is set again from the parameters; a
		// failure there finishes the activity with code 202.
		if (CommonUtils.isEmpty(My2c2pConfig.getInstance(this).privateKey)) {
			// Init PK with the PK from the SDK parameters
			try {
				My2c2pConfig.initPK(this, this.sdkParams.privateKey);
			} catch (PaymentException e) {
				this.sendResponse("202", "Invalid My2c2pKey", null);
			}
		}

		// Build the payment request
		Map<String, String> params = new HashMap<String, String>();

		// A recurring payment always asks the server to store the card, whatever the checkbox
		// said.
		if (this.sdkParams.isRecurring) {
			this.sdkParams.isSaveStoredCard = true;
		}

		// String.format fills the %s slots in order, so the argument list below must match this
		// tag order exactly; adding a tag means adding its argument at the same place.
		String xmlNode = "<PaymentRequest>" +
				"<version>%s</version>" +
				"<timeStamp>%s</timeStamp>" +
				"<merchantID>%s</merchantID>" +
				"<uniqueTransactionCode>%s</uniqueTransactionCode>" +
				"<desc>%s</desc>" +
				"<amt>%s</amt>" +
				"<currencyCode>%s</currencyCode>" +
				"<pan>%s</pan>" +
				"<expiry>" +
				"<month>%s</month>" +
				"<year>%s</year>" +
				"</expiry>" +
				"<storeCardUniqueID>%s</storeCardUniqueID>" +
				"<securityCode>%s</securityCode>" +
				"<clientIP></clientIP>" +
				"<panCountry>%s</panCountry>" +
				"<panBank>%s</panBank>" +
				"<cardholderName>%s</cardholderName>" +
				"<cardholderEmail>%s</cardholderEmail>" +
				"<payCategoryID>%s</payCategoryID>" +
				"<userDefined1>%s</userDefined1>" +
				"<userDefined2>%s</userDefined2>" +
				"<userDefined3>%s</userDefined3>" +
				"<userDefined4>%s</userDefined4>" +
				"<userDefined5>%s</userDefined5>" +
				"<storeCard>%s</storeCard>" +
				"<ippTransaction>%s</ippTransaction>" +
				"<installmentPeriod>%s</installmentPeriod>" +
				"<interestType>%s</interestType>" +
				"<recurring>%s</recurring>" +
				"<invoicePrefix>%s</invoicePrefix>" +
				"<recurringAmount>%s</recurringAmount>" +
				"<allowAccumulate>%s</allowAccumulate>" +
				"<maxAccumulateAmt>%s</maxAccumulateAmt>" +
				"<recurringInterval>%s</recurringInterval>" +
				"<recurringCount>%s</recurringCount>" +
				"<chargeNextDate>%s</chargeNextDate>" +
				"<promotion>%s</promotion>" +
				"<hashValue>%s</hashValue>" +
				"<request3DS>%s</request3DS>" +
				"</PaymentRequest>";

		// The timestamp is 12 digits: day, month, two-digit year, hour, minute and second. Numeric
		// fields holding -1 are sent as empty tags, and empty strings are sent through getValue.
		String xml = String.format(xmlNode, this.sdkParams.version,
				new SimpleDateFormat("ddMMyyHHmmss").format(new Date()),
				getValue(this.sdkParams.merchantID),
				getValue(this.sdkParams.uniqueTransactionCode),
				getValue(this.sdkParams.description),
				CommonUtils.formatAmount(this.sdkParams.currencyCode, this.sdkParams.amount),
				getValue(this.sdkParams.currencyCode),
				getValue(this.sdkParams.pan),
				getValue(this.sdkParams.cardExpireMonth),
				getValue(this.sdkParams.cardExpireYear),
				getValue(this.sdkParams.storedCardUniqueID),
				getValue(this.sdkParams.securityCode),
				getValue(this.sdkParams.panCountry),
				getValue(this.sdkParams.panBank),
				getValue(this.sdkParams.cardHolderName),
				getValue(this.sdkParams.cardHolderEmail),
				getValue(this.sdkParams.payCategoryID),
				getValue(this.sdkParams.userDefined1),
				getValue(this.sdkParams.userDefined2),
				getValue(this.sdkParams.userDefined3),
				getValue(this.sdkParams.userDefined4),
				getValue(this.sdkParams.userDefined5),
				this.sdkParams.isSaveStoredCard ? "Y" : "N",
				this.sdkParams.isIppTransaction ? "Y" : "N",
				this.sdkParams.installmentPeriod == -1 ? "" : this.sdkParams.installmentPeriod,
				getValue(this.sdkParams.interestType),
				this.sdkParams.isRecurring ? "Y" : "N",
				getValue(this.sdkParams.invoicePrefix),
				CommonUtils.formatAmount(this.sdkParams.currencyCode, this.sdkParams.recurringAmount),
				this.sdkParams.isAllowAccumulate ? "Y" : "N",
				CommonUtils.formatAmount(this.sdkParams.currencyCode, this.sdkParams.maxAccumulateAmt),
				this.sdkParams.recurringInterval == -1 ? "" : this.sdkParams.recurringInterval,
				this.sdkParams.recurringCount == -1 ? "" : this.sdkParams.recurringCount,
				getValue(this.sdkParams.chargeNextDate),
				getValue(this.sdkParams.promotion),
				getValue(this.hashValue),
                getValue(this.sdkParams.request3DS));
		// The whole XML document travels as the single "body" entry of the request map.
		params.put("body", xml);

		// Show progress dialog
		ProgressHelper.showProgress(this);

		// The shared config supplies both URLs, and sdkParams.isProductionMode picks the
		// production one or the other.
		String url = this.sdkParams.isProductionMode ? My2c2pConfig.getInstance(this).baseUrlProd : My2c2pConfig.getInstance(this).baseUrl;
		return new ThreeDSLoaderCallback(this, this, params, url);
	}

	/**
	 * Turns null and empty values into "" so that String.format never writes the text "null" into
	 * a tag.
	 */
	private static String getValue(String value) {
		return CommonUtils.isEmpty(value) ? "" : value;
	}


}
