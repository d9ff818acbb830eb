package com.garrovo.my2c2psdk.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Various utilities methods can be put here
 */
public final class CommonUtils {

    /**
     * cache (in memory) for currency exponent
     */
    private static HashMap<String, String> currencyDecimals = null;

    /**
     * Formats payment amount to my2c2p payment gateway's format
     * 
     * @param currencyCode
     *            ISO numeric currency code
     * @param amount
     *            Payment amount
     * @return the amount without decimal point, left-padded with zeros to at least 12 digits
     */
    public static String formatAmount(String currencyCode, double amount) {

        String amountStr = null;

        // The cache is filled once, on first use. Currencies absent from it are formatted with two
        // decimals.
        if (null == currencyDecimals) {

            currencyDecimals = new HashMap<String, String>();

            // currencies formatted without decimals
            currencyDecimals.put("392", "0");
        }

        String exponent = currencyDecimals.get(currencyCode);

        if (null != exponent) {

            if (exponent == "0") {
                amountStr = String.format("%.0f", amount);
            } else {
                // Any other cached exponent is formatted with three decimals.
                amountStr = String.format("%.3f", amount);
            }

        } else {

            // Two decimals, e.g. 12.5 becomes "12.50".
            amountStr = String.format("%.2f", amount);

            // Locales with a decimal comma produce "12,50". It is normalized to a dot so the next
            // step can strip it.
            if (amountStr.indexOf(",") != -1) {
                amountStr = amountStr.replace(",", ".");
            }
        }

        // Dropping the point gives minor units: "12.50" becomes "1250", which is then padded to
        // "000000001250".
        amountStr = amountStr.replace(".", "");
        String zeroPadding = "";

        // Strings already 12 digits or longer are returned unpadded.
        if (12 > amountStr.length()) {

            for (int i = 0; i < (12 - amountStr.length()); i++) {
                zeroPadding = zeroPadding + "0";
            }

            amountStr = zeroPadding + amountStr;
        }

        return amountStr;
    }

    /**
     * Hmac (SHA-1) with value and key to generate transaction hash
     * 
     * @param value
     *            String to be hashed
     * @param key
     *            Secret key
     * @return Hashed String (lowercase hex), empty on failure
     */
    public static String computeHmacSha1(String value, String key) {

        // Any exception leaves this builder empty, so callers get an empty string, never null.
        StringBuilder hmacStr = new StringBuilder();

        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));

            for (int i = 0; i < rawHmac.length; i++) {
                // Adding 256 forces three hex digits, and dropping the first leaves a zero-padded
                // byte. For example, 0x0A gives "10a", which becomes "0a".
                String hex = Integer.toString(256 + (rawHmac[i] & 0xFF), 16).substring(1);
                hmacStr.append(hex);
            }

        } catch (Exception e) {
        }

        return hmacStr.toString();
    }

    /**
     * Display a short toast message in the center of the screen
     * 
     * @param message
     *            The message that you want people to see
     */
    public static void showToast(Context context, String message) {

        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Simple email validation
     * 
     * @param target
     *            email to check
     * @return true if it is a valid email
     */
    public static boolean isValidEmail(Object target) {

        boolean isValid = false;

        // Null or blank input is invalid without running the pattern.
        if(null != target && target.toString().trim().length() > 0) {
        	// The final domain label must be at least two letters.
        	Pattern pattern = Pattern
                    .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

            Matcher matcher = pattern.matcher(target.toString());

            isValid = matcher.matches();
        }
        
        return isValid;
    }

    // Get drawable by using a string name
    public static Drawable getDrawable(Context context, String name) {

        Drawable drawable = null;
        try {

            // Android resource names must be valid Java identifiers and "do" is a keyword, so that
            // drawable is named "do_".
            if(name.equals("do")) name = "do_";

            Resources resources = context.getResources();
            // getIdentifier returns 0 when nothing matches. getDrawable then throws, and the catch
            // returns null. A null name fails earlier in the same way.
            final int resourceId = resources.getIdentifier(name.toLowerCase(), "drawable", context.getPackageName());

            drawable = resources.getDrawable(resourceId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Check if an object is empty
     * 
     * @param value
     *            the object to check
     * @return true if it is considered empty
     */
    public static boolean isEmpty(Object value) {

        boolean isEmpty = false;

        // Whitespace-only values count as empty, judged by their toString().
        if (null == value) {
            isEmpty = true;
        } else if (value.toString().trim().length() <= 0) {
            isEmpty = true;
        }

        return isEmpty;
    }

    /**
     * Check if an object is NOT empty
     *
     * @param value
     *          the object to check
     * @return true if it is a non-empty object
     */
    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /* check if a string contains any special characters */
    public static boolean containsSpecialChars(String str) {

        boolean hasSpecial = false;

        String regex = "!@#$%^&*()<>";

        // True if any one of the listed characters appears anywhere in str. A null str throws.
        if (str.matches(".*[" + Pattern.quote(regex) + "].*")) {
            hasSpecial = true;
        }

        return hasSpecial;
    }

    /**
     * Check if the provided number string (without spaces or hyphens) is a valid Luhn check digits
     */
    public static boolean isValidLuhn(String s) {
        boolean result = false;

        // Reversed so that index 0 is the check digit and every second digit from the right is
        // doubled.
        String reverse = new StringBuffer(s).reverse().toString();
        int oddSum = 0, evenSum = 0;

        for (int i = 0; i < reverse.length(); i++) {
            int digit = Character.digit(reverse.charAt(i), 10);
            if (i % 2 == 0) {
                oddSum += digit;
            } else {
                evenSum += digit * 2;
                // A doubled digit of 5 or more exceeds 9. Subtracting 9 equals summing its two
                // digits, e.g. 7*2=14 becomes 5.
                if (digit >= 5) {
                    evenSum -= 9;
                }
            }
        }

        // Example: "79927398713" sums to 70 and passes. An empty string sums to 0 and also passes.
        if ((oddSum + evenSum) % 10 == 0) {
            result = true;
        }

        return result;
    }
}
