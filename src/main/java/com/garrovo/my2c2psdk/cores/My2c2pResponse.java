/*
 * Carries one payment result as 23 string fields that can be passed between activities as a
 * Parcelable. It can be built empty, from a JSON object whose keys mostly match the field names,
 * or from a Parcel. writeToParcel and the Parcel constructor share one index order, which differs
 * from the declaration order, so both must change together. After construction, only respCode,
 * status, failReason and raw can be changed.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MY2C2P Payment Response object
 */
public class My2c2pResponse implements Parcelable {

    /**
     * Extra name for MY2C2P PaymentResponse
     */
    public static final String RESPONSE = "Response";

    /**
     * Called when initializing from the parcel
     */
    public static final Parcelable.Creator<My2c2pResponse> CREATOR = new My2c2pResponseCreator();

    /* class fields */

    private String version;
    private String timeStamp;
    private String merchantID;
    private String respCode;
    private String pan;
    private String amount;
    private String uniqueTransactionCode;
    private String tranRef;
    private String approvalCode;
    private String refNumber;
    private String dateTime;
    private String eci;
    private String status;
    private String failReason;
    private String userDefined1;
    private String userDefined2;
    private String userDefined3;
    private String userDefined4;
    private String userDefined5;
    private String storeCardUniqueID;
    private String raw;
    private String recurringUniqueID;
    private String hashValue;

    /**
     * Instantiates a new my2c2p payment response.
     */
    public My2c2pResponse() {
        // Every field starts as "" so getters return an empty string rather than null when a value
        // never arrives, as happens for any key missing from the JSON source.
        version = "";
        timeStamp = "";
        merchantID = "";
        respCode = "";
        pan = "";
        amount = "";
        uniqueTransactionCode = "";
        tranRef = "";
        approvalCode = "";
        refNumber = "";
        dateTime = "";
        eci = "";
        status = "";
        failReason = "";
        userDefined1 = "";
        userDefined2 = "";
        userDefined3 = "";
        userDefined4 = "";
        userDefined5 = "";
        storeCardUniqueID = "";
        raw = "";
        recurringUniqueID = "";
        hashValue = "";
    }

    /**
     * Instantiates a new my2c2p payment response.
     *
     * @param inputData
     *            the parcel to read from
     */
    public My2c2pResponse(Parcel inputData) {

        // The array must hold exactly the 23 strings that writeToParcel writes.
        String[] data = new String[23];

        inputData.readStringArray(data);

        // The indices follow writeToParcel: respCode is at 0 and merchantID at 22, and version,
        // timeStamp, recurringUniqueID, hashValue and merchantID come after raw. Moving one entry
        // in either method but not the other puts values into the wrong fields.
        respCode = data[0];
        pan = data[1];
        amount = data[2];
        uniqueTransactionCode = data[3];
        tranRef = data[4];
        approvalCode = data[5];
        refNumber = data[6];
        dateTime = data[7];
        eci = data[8];
        status = data[9];
        failReason = data[10];
        userDefined1 = data[11];
        userDefined2 = data[12];
        userDefined3 = data[13];
        userDefined4 = data[14];
        userDefined5 = data[15];
        storeCardUniqueID = data[16];
        raw = data[17];
        version = data[18];
        timeStamp = data[19];
        recurringUniqueID = data[20];
        hashValue = data[21];
        merchantID = data[22];
    }

    /**
     * Instantiates a new my2c2p payment response.
     *
     * @param response
     *            the response
     */
    public My2c2pResponse(JSONObject response) throws JSONException {

        // Runs the no-argument constructor first so any key absent from the JSON leaves its field
        // at "". For example, {"respCode":"00"} gives respCode "00" and "" from every other
        // getter.
        this();

        // has() is checked before each getString, which throws JSONException for a missing key;
        // with the checks, a missing key is skipped instead of failing the whole constructor.
        if(response.has("version")) {
            version = response.getString("version");
        }

        if(response.has("timeStamp")) {
            timeStamp = response.getString("timeStamp");
        }

        if(response.has("respCode")) {
            respCode = response.getString("respCode");
        }

        if(response.has("merchantID")) {
            merchantID = response.getString("merchantID");
        }

        if(response.has("pan")) {
            pan = response.getString("pan");
        }

        if(response.has("amt")) {
            // The amount comes under the short key "amt", not "amount".
            amount = response.getString("amt");
        }

        if(response.has("uniqueTransactionCode")) {
            uniqueTransactionCode = response.getString("uniqueTransactionCode");
        }

        if(response.has("tranRef")) {
            tranRef = response.getString("tranRef");
        }

        if(response.has("approvalCode")) {
            approvalCode = response.getString("approvalCode");
        }

        if(response.has("refNumber")) {
            refNumber = response.getString("refNumber");
        }

        if(response.has("dateTime")) {
            dateTime = response.getString("dateTime");
        }

        if(response.has("eci")) {
            eci = response.getString("eci");
        }

        if(response.has("status")) {
            status = response.getString("status");
        }

        if(response.has("failReason")) {
            failReason = response.getString("failReason");
        }

        if(response.has("userDefined1")) {
            userDefined1 = response.getString("userDefined1");
        }

        if(response.has("userDefined2")) {
            userDefined2 = response.getString("userDefined2");
        }

        if(response.has("userDefined3")) {
            userDefined3 = response.getString("userDefined3");
        }

        if(response.has("userDefined4")) {
            userDefined4 = response.getString("userDefined4");
        }

        if(response.has("userDefined5")) {
            userDefined5 = response.getString("userDefined5");
        }

        if(response.has("storeCardUniqueID")) {
            storeCardUniqueID = response.getString("storeCardUniqueID");
        }

        if(response.has("hashValue")) {
            hashValue = response.getString("hashValue");
        }

        if(response.has("recurringUniqueID")) {
            recurringUniqueID = response.getString("recurringUniqueID");
        }

        // raw value is set last
        if(response.has("raw")) {
            raw = response.getString("raw");
        }

    }

    /**
     * These four setters are the only way to change a field once a constructor has run.
     */
    public final void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public final void setRaw(String raw) {
        this.raw = raw;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    public String getAmount() {
        return amount;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getDateTime() {
        return dateTime;
    }


    public String getEci() {
        return eci;
    }

    public String getFailReason() {
        return failReason;
    }

    public String getHashValue() {
        return hashValue;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getPan() {
        return pan;
    }

    public String getRaw() {
        return raw;
    }

    public String getRecurringUniqueID() {
        return recurringUniqueID;
    }
    
    public String getRefNumber() {
        return refNumber;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getStatus() {
        return status;
    }

    public String getStoreCardUniqueID() {
        return storeCardUniqueID;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getTranRef() {
        return tranRef;
    }

    public String getUniqueTransactionCode() {
        return uniqueTransactionCode;
    }

    public String getUserDefined1() {
        return userDefined1;
    }

    public String getUserDefined2() {
        return userDefined2;
    }

    public String getUserDefined3() {
        return userDefined3;
    }

    public String getUserDefined4() {
        return userDefined4;
    }

    public String getUserDefined5() {
        return userDefined5;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Prints all 23 fields, one per line as name = "value", each line starting with a newline
        // and two spaces; a null field prints as null inside the quotes.
        return "\n  version = \"" + version
                + "\"\n  timeStamp = \"" + timeStamp
                + "\"\n  merchantID = \"" + merchantID
                + "\"\n  respCode = \"" + respCode
                + "\"\n  pan = \"" + pan + "\"\n  amount = \""
                + amount + "\"\n  uniqueTransactionCode = \""
                + uniqueTransactionCode + "\"\n  tranRef = \"" + tranRef
                + "\"\n  approvalCode = \"" + approvalCode
                + "\"\n  refNumber = \"" + refNumber + "\"\n  dateTime = \""
                + dateTime + "\"\n  eci = \"" + eci
                + "\"\n  status = \"" + status + "\"\n  failReason = \""
                + failReason + "\"\n  userDefined1 = \""
                + userDefined1 + "\"\n  userDefined2 = \""
                + userDefined2 + "\"\n  userDefined3 = \""
                + userDefined3 + "\"\n  userDefined4 = \""
                + userDefined4 + "\"\n  userDefined5 = \""
                + userDefined5 + "\"\n  storeCardUniqueID = \""
                + storeCardUniqueID + "\"\n  recurringUniqueID = \""
                + recurringUniqueID + "\"\n  raw = \""
                + raw + "\"\n  hashValue = \"" + hashValue + "\"";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order here is what the Parcel constructor reads back; a new field needs the same
        // index in both places and a larger array there.
        String[] data = {respCode, pan, amount, uniqueTransactionCode, tranRef, approvalCode, refNumber,
                dateTime, eci, status, failReason, userDefined1, userDefined2, userDefined3, userDefined4, 
                userDefined5, storeCardUniqueID, raw, version, timeStamp, recurringUniqueID, hashValue, merchantID};

        // Sent as one string array, so a null field is carried as null and comes back as null
        // rather than "".
        dest.writeStringArray(data);
    }
}
