/*
 * Drives the app under Robolectric through card checkout against the shop server. Each test starts
 * as a member, finds a product and presses Buy now, then goes through the payment choice and
 * confirm screens to a card screen. On the 2C2P path the test takes the intent the app started,
 * builds the SDK activity from it and passes that activity's result back to the app's activity. On
 * the deal path the test types into the app's own card form. Orders and cart lines are read back
 * from server.state(MEMBER_TOKEN). CardTokenClient's paid flag is static, so it is reset after
 * each test.
 */
package com.dalbero.tvdshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrovo.my2c2psdk.common.Country;
import com.garrovo.my2c2psdk.cores.CountryActivity;
import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import co.omise.android.CardTokenClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** J16 credit card through 2C2P, J17 the deal cart's card form, J40 the card SDK's screens. */
public class CardPaymentTest extends ShopTestBase {

    /**
     * Runs after every test, even a failing one, so a paid flag set by one test cannot carry into
     * the next.
     */
    @After
    public void unpaid() {
        CardTokenClient.setPaid(false);
    }

    /** J16 (with J40's failure Response): Pay reserves the order and hands the SDK its object; the
     *  SDK's own config check (R.raw.my2c2p can't be opened here) ends the request before its card
     *  form shows, and the fragment shows the failure. */
    @Test
    public void cardOnANormalCartReservesTheOrderAndTheSdkConfigCheckEndsInTheFailureAlert() {
        startAsMember();
        buyNow("LED TV", "LED TV 32 inch");
        payByCard(true);
        assertEquals("PaymentCreditCardFragment2C2P", screen());
        click(R.id.card_submit);
        // The SDK screen is started only after the reserve call returns, so the test polls until a
        // started-for-result intent is queued.
        waitFor("the SDK screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(My3DSActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.requestCode != 1);

        // The newest entry in the member's Orders is the one Pay reserved. Its status 700 stays
        // unchanged after the failure, unlike the charged deal order below, whose status is 705.
        JsonObject order = last(orders());
        assertEquals("ReserveOrder", order.get("Payment").getAsString());
        assertEquals(700, order.get("Status").getAsInt());
        // The SDK's parameters travel in the intent as a Parcelable. Amount is a double, hence the
        // 0.001 tolerance. The installments box ticked by payByCard(true) shows up as
        // isIppTransaction with a 10-period plan.
        My2c2pSDK sdk = started.intent.getParcelableExtra(My2c2pSDK.PARAMS);
        assertEquals(order.get("Id").getAsString(), sdk.uniqueTransactionCode);
        assertEquals(order.get("SOCode").getAsString(), sdk.description);
        assertEquals(order.get("Price").getAsDouble(), sdk.amount, 0.001);
        assertTrue(sdk.isPaymentUI && sdk.isIppTransaction);
        assertEquals(10, sdk.installmentPeriod);

        // setup() takes the activity through create, start and resume; its config check finishes
        // it during that, so it is already finishing and its card number field was never inflated.
        My3DSActivity sdkScreen = Robolectric.buildActivity(My3DSActivity.class, started.intent).setup().get();
        assertTrue(sdkScreen.isFinishing());
        assertNull(sdkScreen.findViewById(com.garrovo.my2c2psdk.R.id.et_cardNo));
        Intent result = shadowOf(sdkScreen).getResultIntent();
        My2c2pResponse response = result.getParcelableExtra(My2c2pResponse.RESPONSE);
        assertEquals("F", response.getStatus());
        assertEquals("Invalid My2c2pKey", response.getFailReason());

        // Passing the SDK's own result code and intent to the app's activity is what brings up the
        // failure alert; without this step no dialog appears.
        shadowOf(activity).receiveResult(started.intent, shadowOf(sdkScreen).getResultCode(), result);
        waitForDialog(appText("alert_credit_card_fail"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("HomeFragment");
        // After the failure the order is neither cancelled nor charged, and the member's cart
        // still holds its one line.
        assertEquals(700, last(orders()).get("Status").getAsInt());
        assertEquals(1, server.state(MEMBER_TOKEN).getAsJsonArray("Cart").size());
    }

    /** J17: a single deal item cart gets the card form; the card-token stand-in declines. */
    @Test
    public void dealCardFormWantsEveryFieldAndTheTokenServiceDeclines() {
        // The first submit leaves out the CVV and gets the input alert. The second submit, with
        // every field filled, reaches the token service, which declines because the paid flag is
        // false. No order is created either time.
        startAsMember();
        buyNow("rice", "Rice Cooker 1.8 L");
        payByCard(false);
        assertEquals("PaymentCreditCardFragment", screen());
        type(R.id.card_number, "4111111111111111");
        type(R.id.card_name, "SOMCHAI JAIDEE");
        type(R.id.card_expiry, "1230");
        click(R.id.card_submit);
        waitForDialog(appText("alert_credit_card_input"));
        press(DialogInterface.BUTTON_POSITIVE);

        type(R.id.card_cvv, "123");
        click(R.id.card_submit);
        waitForDialog(appText("alert_credit_card_fail"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("PaymentCreditCardFragment", screen());
        assertEquals(0, orders().size());
    }

    /** J17: with a token (tests only), OrderOmise charges only when the server's billing is paid. */
    @Test
    public void aPaidTokenReachesOrderOmiseWhichChargesOnlyWhenTheServerIsPaid() {
        // With the flag set, a token is made and OrderOmise reaches the server. The first try
        // fails because the server's billing is unpaid, so there is no order and product 201 keeps
        // a stock of 30.
        CardTokenClient.setPaid(true);
        startAsMember();
        buyNow("rice", "Rice Cooker 1.8 L");
        payByCard(false);
        payDealByCard();
        waitForDialog(appText("alert_order_fail"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("HomeFragment");
        assertEquals(0, orders().size());
        assertEquals(30, server.stock(201));

        // Second round with the server paid: the same steps succeed, record an OrderOmise order
        // with status 705, empty the server cart and lower the stock by one, from 30 to 29.
        server.setPaid(true);
        // The failed try left the item in the cart, so the cart button reopens it without buying
        // again.
        click(R.id.cart_button);
        waitForScreen("CartFragment");
        payByCard(false);
        payDealByCard();
        waitForDialog(appText("alert_order_success"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("HomeFragment");
        JsonObject order = last(orders());
        assertEquals("OrderOmise", order.get("Payment").getAsString());
        assertEquals(705, order.get("Status").getAsInt());
        assertEquals(0, server.state(MEMBER_TOKEN).getAsJsonArray("Cart").size());
        assertEquals(29, server.stock(201));
        // The app's own cart count must also drop to zero, not only the server's cart.
        assertEquals(0, Application.getInstance().getShoppingCartCount());
    }

    /** J40: the bank-country picker, opened as the SDK's card form opens it. The form itself, with
     *  its checks (empty card, Luhn, expiry, CVV, country) and the CVV help, sits behind the SDK's
     *  config check (see the test above) and can't be reached here. */
    @Test
    public void countryPickerStartsOnTheGivenCountryAndReturnsTheChosenOne() {
        // The picker reads its preselected country from the selectedCountryCode extra.
        Intent pick = new Intent().putExtra("selectedCountryCode", "th");
        CountryActivity picker = Robolectric.buildActivity(CountryActivity.class, pick).setup().get();
        idle();
        // Expected positions come from Country.getCountries(), so the check relies on the picker
        // listing countries in that order.
        List<String> codes = new ArrayList<>();
        for (Country c : Country.getCountries()) {
            codes.add(c.getCode());
        }
        ListView list = picker.getListView();
        assertEquals(codes.indexOf("th"), list.getSelectedItemPosition());
        int japan = codes.indexOf("jp");
        // Both position and id are Japan's index. The picker must finish with RESULT_OK and return
        // the chosen Country under selectedCountry.
        list.performItemClick(null, japan, japan);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Country chosen = shadowOf(picker).getResultIntent().getParcelableExtra("selectedCountry");
        assertEquals("jp", chosen.getCode());
        assertEquals("Japan", chosen.getName());
    }

    /** From home: finds the product and presses its Buy now. */
    private void buyNow(String keyword, String name) {
        click(R.id.search_button);
        type(R.id.search_text_box, keyword);
        ((EditText) view(R.id.search_text_box)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Rows exist only after the search reply and layout, so the wait covers the screen, its
        // view and the named row.
        waitFor("results for " + keyword, () -> "ProductListFragment".equals(screen()) && current().getView() != null
                && row((ViewGroup) view(R.id.product_grid), name) != null);
        row((ViewGroup) view(R.id.product_grid), name).performClick();
        waitForScreen("ProductDetailFragment");
        // Lets queued main-thread work run before pressing Buy now on the detail.
        idle();
        click(R.id.buy_now_button);
        waitForScreen("CartFragment");
    }

    /** From the cart: Pay, credit card (with or without installments), and the confirm screen's OK. */
    private void payByCard(boolean installments) {
        click(R.id.payment_confirm);
        waitForScreen("PaymentFragment");
        click(R.id.payment_choice_credit_card);
        if (installments) {
            click(R.id.ipp_checkbox);
        }
        click(R.id.payment_ok);
        waitForScreen("ShoppingCartConfirmFragment");
        // The confirm screen must show the card method among its texts before it is confirmed.
        assertTrue(visibleTexts(current().getView()).contains("บัตรเครดิต"));
        click(R.id.payment_confirm);
        // Matches by prefix because a normal cart opens PaymentCreditCardFragment2C2P and a deal
        // cart opens PaymentCreditCardFragment.
        waitFor("a card screen", () -> screen().startsWith("PaymentCreditCard") && current().getView() != null);
    }

    /**
     * Fills all four fields, including the CVV, with the common test Visa number and submits. The
     * outcome depends on the paid flag and the server's billing.
     */
    private void payDealByCard() {
        type(R.id.card_number, "4111111111111111");
        type(R.id.card_name, "SOMCHAI JAIDEE");
        type(R.id.card_expiry, "1230");
        type(R.id.card_cvv, "123");
        click(R.id.card_submit);
    }

    /**
     * Returns the first child whose product_name equals name exactly. Children without that view
     * are skipped, and null means the row is not laid out yet.
     */
    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.product_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Copies the member's Orders array from the server into a list, so callers can take the newest
     * one with last().
     */
    private List<JsonObject> orders() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.state(MEMBER_TOKEN).getAsJsonArray("Orders")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }
}
