/*
 * Payment request settings that an app fills in and passes between activities as a Parcelable
 * extra under PARAMS. The String constructor gives each field a default and keeps its argument as
 * privateKey. The Parcel constructor and writeToParcel move all fields as four positional arrays.
 * OTPActivity reads isProductionMode to choose its URLs, and ThreeDSLoaderCallback forwards the
 * object unchanged to OTPActivity.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

public class My2c2pSDK implements Parcelable {

	/**
	 * Intent extra key under which the object is put and read back, as ThreeDSLoaderCallback and
	 * OTPActivity do.
	 */
	public static final String PARAMS = "My2c2pSDK";

	public boolean isPaymentUI = false;
	/**
	 * True makes OTPActivity take the production ACS and term URLs from My2c2pConfig; false, the
	 * default, selects the other set.
	 */
	public boolean isProductionMode;
	
	public String version;
	
	/**
	 * Merchant ID
	 */
	public String merchantID;
	
	public String uniqueTransactionCode;
	
	public String description;
	
	/**
	 * Transaction Amount
	 */
	public double amount;
	
	/**
	 * Transaction Currency Code
	 */
	public String currencyCode;
	
	public String payCategoryID;
	
	/**
	 * Card number
	 */
	public String pan;

	/**
	 * Card holder name
	 */
	public String cardHolderName;

	/**
	 * Card holder email
	 */
	public String cardHolderEmail;
	
	/**
	 * Expired month
	 */
	public String cardExpireMonth;
	
	public String cardExpireYear;
	
	public String securityCode;
	
	public String panCountry;

	public String panBank;
	
	/**
	 * Optional user defined field
	 */
	public String userDefined1;
	
	/**
	 * Optional user defined field
	 */
	public String userDefined2;
	
	/**
	 * Optional user defined field
	 */
	public String userDefined3;
	
	/**
	 * Optional user defined field
	 */
	public String userDefined4;
	
	/**
	 * Optional user defined field
	 */
	public String userDefined5;
	
	public String request3DS;

	/**
	 * These keys travel in the parcel like every other field; the String constructor sets
	 * privateKey from its argument and the other two to empty strings.
	 */
	public String secretKey;
	public String privateKey;
	public String hashKey;

	public boolean isSaveStoredCard;
	public String storedCardUniqueID;
	public boolean isEnableStoreCard;
	
	/**
	 * Installment Payment Plan
	 */
	public boolean isIppTransaction;
	
	/**
	 * -1 after the String constructor, as are recurringInterval and recurringCount.
	 */
	public int installmentPeriod;
	
	public String interestType;
	
	/**
	 * Recurring Payment Plan
	 */
	public boolean isRecurring;
	
	public String invoicePrefix;
	
	public String chargeNextDate;
	
	public double recurringAmount;
	
	public boolean isAllowAccumulate;
	
	public double maxAccumulateAmt;
	
	public int recurringInterval;
	
	public int recurringCount;
	
	/** 
	 * Promotion code
	 */
	public String promotion;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a parcel holds positions, not
	 * names, so both sides must change together.
	 */
	public My2c2pSDK(Parcel in) {
		// These sizes must equal the lengths written (28 strings, 7 booleans, 3 ints, 3 doubles),
		// because Parcel's read*Array methods throw when the stored length differs. Adding a field
		// therefore means extending the array literal in writeToParcel and growing the matching
		// size here.
		String[] stringValues = new String[28];
		boolean[] booleanValues = new boolean[7];
		int[] intValues = new int[3];
		double[] doubleValues = new double[3];

		in.readStringArray(stringValues);
		
		this.version = stringValues[0];
		this.merchantID = stringValues[1];
		this.uniqueTransactionCode = stringValues[2];
		this.description = stringValues[3];
		this.currencyCode = stringValues[4];
		this.pan = stringValues[5];
		this.cardExpireMonth = stringValues[6];
		this.cardExpireYear = stringValues[7];
		this.storedCardUniqueID = stringValues[8];
		this.securityCode = stringValues[9];
		this.panCountry = stringValues[10];
		this.panBank = stringValues[11];
		this.cardHolderName = stringValues[12];
		this.cardHolderEmail = stringValues[13];
		this.payCategoryID = stringValues[14];
		this.userDefined1 = stringValues[15];
		this.userDefined2 = stringValues[16];
		this.userDefined3 = stringValues[17];
		this.userDefined4 = stringValues[18];
		this.userDefined5 = stringValues[19];
		this.interestType = stringValues[20];
		this.invoicePrefix = stringValues[21];
		this.chargeNextDate = stringValues[22];
		this.promotion = stringValues[23];
		this.secretKey = stringValues[24];
		this.privateKey = stringValues[25];
		this.request3DS = stringValues[26];
		this.hashKey = stringValues[27];
		
		// Booleans, ints and doubles follow the strings in that order; reading them in any other
		// order would misread the parcel.
		in.readBooleanArray(booleanValues);
		
		this.isSaveStoredCard = booleanValues[0];
		this.isIppTransaction = booleanValues[1];
		this.isRecurring = booleanValues[2];
		this.isAllowAccumulate = booleanValues[3];
		this.isPaymentUI = booleanValues[4];
		this.isEnableStoreCard = booleanValues[5];
		this.isProductionMode = booleanValues[6];
		
		in.readIntArray(intValues);
		
		this.installmentPeriod = intValues[0];
		this.recurringInterval = intValues[1];
		this.recurringCount = intValues[2];
		
		in.readDoubleArray(doubleValues);
		
		this.amount = doubleValues[0];
		this.recurringAmount = doubleValues[1];
		this.maxAccumulateAmt = doubleValues[2];
	}

	/**
	 * Builds a request with empty strings, zero amounts, false flags and -1 counts, so every
	 * String field except privateKey is non-null; request3DS defaults to "Y".
	 */
	public My2c2pSDK(String apiSdkAuth) {
		this.merchantID = "";
		this.uniqueTransactionCode = "";
		this.description = "";
		this.amount = 0.00;
		this.currencyCode = "";
		this.payCategoryID = "";
		this.pan = "";
		this.cardHolderName = "";
		this.cardHolderEmail = "";	
		this.cardExpireMonth = "";
		this.cardExpireYear = "";
		this.securityCode = "";
		this.panCountry = "";
		this.panBank = "";
		this.userDefined1 = "";
		this.userDefined2 = "";
		this.userDefined3 = "";
		this.userDefined4 = "";
		this.userDefined5 = "";
		this.isSaveStoredCard = false;
		this.isEnableStoreCard = false;
		this.isProductionMode = false;
		this.storedCardUniqueID = "";
		this.privateKey = apiSdkAuth;
		this.request3DS = "Y";

		this.version = "";
		this.isPaymentUI = false;
		
		this.merchantID = "";
		this.description = "";
		this.uniqueTransactionCode = "";
		this.amount = 0.00;
		this.currencyCode = "";
		this.pan = "";
		this.cardExpireMonth = "";
		this.cardExpireYear = "";
		this.storedCardUniqueID = "";
		this.securityCode = "";
		this.panCountry = "";
		this.panBank = "";
		this.cardHolderName = "";
		this.cardHolderEmail = "";	
		this.payCategoryID = "";
		this.userDefined1 = "";
		this.userDefined2 = "";
		this.userDefined3 = "";
		this.userDefined4 = "";
		this.userDefined5 = "";
		
		this.isIppTransaction = false;
		
		this.installmentPeriod = -1;
		this.interestType = "";
		
		this.isRecurring = false;
		this.invoicePrefix = "";
		this.recurringAmount = 0.00;
		this.isAllowAccumulate = false;
		this.maxAccumulateAmt = 0;
		this.recurringInterval = -1;
		this.recurringCount = -1;
		this.chargeNextDate = "";
		
		this.promotion = "";
		
		this.secretKey = "";
		this.hashKey = "";
	}
	
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A field's index in this array is its slot for the Parcel constructor; for example, pan
		// is slot 5 and hashKey is slot 27.
		out.writeStringArray(new String[]{ this.version, this.merchantID, this.uniqueTransactionCode, this.description, this.currencyCode, this.pan,
				this.cardExpireMonth, this.cardExpireYear, this.storedCardUniqueID, this.securityCode, this.panCountry, this.panBank, 
				this.cardHolderName, this.cardHolderEmail, this.payCategoryID, this.userDefined1, this.userDefined2, this.userDefined3, this.userDefined4, 
				this.userDefined5, this.interestType, this.invoicePrefix, this.chargeNextDate, this.promotion, this.secretKey, this.privateKey, 
				this.request3DS, this.hashKey });
		out.writeBooleanArray(new boolean[]{this.isSaveStoredCard, this.isIppTransaction, this.isRecurring, this.isAllowAccumulate, this.isPaymentUI, this.isEnableStoreCard, this.isProductionMode});
		out.writeIntArray(new int[]{this.installmentPeriod, this.recurringInterval, this.recurringCount});
		out.writeDoubleArray(new double[]{this.amount, this.recurringAmount, this.maxAccumulateAmt});
	}

	/**
	 * Required by the Parcelable contract so that Parcel and Bundle.getParcelable can recreate the
	 * object.
	 */
	public static final Parcelable.Creator<My2c2pSDK> CREATOR = new My2c2pSDKCreator();

}
