/*
 * Drives the app through its shopping cart and checkout flows against the local stub server, and
 * checks both the screens and the server's recorded state. The private helpers chain together.
 * addToCart fills the member's cart through the app's web service, openCart and checkout walk from
 * the header to the confirm screen, and openTransfer combines them to reach the bank transfer
 * screen. Each test then clicks through the UI and asserts on the JSON that member() reads back
 * from the server, so results are checked where the order or cart really lands. call() acts as a
 * second shopper whose requests bypass the app entirely.
 */
package com.dalbero.tvdshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The cart, the checkout gate, the payment choice and the COD, transfer and LINE Pay orders. */
public class CheckoutTest extends ShopTestBase {

    /** Puts a product in the app session's cart, as the detail screen's add button does. */
    private void addToCart(int productId, int amount, int promotion) {
        // The web service answers on a callback, so a flag is set there and polled by waitFor.
        // Returning before the reply would let openCart load a cart that lacks this line.
        AtomicBoolean done = new AtomicBoolean();
        // The third argument is passed as 1 for every product; the last argument selects the
        // product's promotion, where 0 means none, as in the row test below.
        Application.getInstance().getWebService().addCart(productId, amount, 1, promotion, (r, d) -> done.set(true));
        waitFor("AddCart " + productId, done::get);
    }

    /** The header's cart button. */
    private void openCart() {
        // The cart screen is reached only through the header button, so callers must be on a
        // screen that shows the header.
        click(R.id.cart_button);
        waitForScreen("CartFragment");
    }

    /** The cart's pay button, a payment choice, and its OK: the confirm screen. */
    private void checkout(int choice) {
        // Must start on CartFragment; the chosen radio button id and payment_ok both belong to
        // PaymentFragment, so the order of these clicks matters.
        click(R.id.payment_confirm);
        waitForScreen("PaymentFragment");
        click(choice);
        click(R.id.payment_ok);
        waitForScreen("ShoppingCartConfirmFragment");
    }

    /** A member's one-line cart on the bank transfer screen. */
    private void openTransfer() {
        startAsMember();
        addToCart(602, 1, 0);
        openCart();
        checkout(R.id.payment_choice_transfer);
        click(R.id.payment_confirm);
        waitForScreen("PaymentTransferFragment");
    }

    /** The pay-slip page has rendered (Robolectric draws no page content), and its script
     *  reports its height. */
    private static void renderPaySlip(WebView page) throws Exception {
        // Robolectric lays out no page content, so the view is given a size by hand. Without it,
        // capturing the slip could have nothing to draw.
        page.setMinimumWidth(480);
        page.setMinimumHeight(800);
        // The page's script reaches the app through the object registered as "android"; the test
        // calls it directly, as the script would.
        Object android = shadowOf(page).getJavascriptInterface("android");
        Method content = android.getClass().getMethod("onJavascriptContent", String.class);
        // The interface's class may not be public, so reflection must be told to allow the call.
        content.setAccessible(true);
        // The argument is the page height as a string; here it matches the minimum height set
        // above.
        content.invoke(android, "800");
    }

    private ViewGroup row(int i) {
        // Rows are the direct children of the cart container, in the order the server lists the
        // cart.
        return (ViewGroup) ((ViewGroup) view(R.id.shopping_cart_container)).getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JsonObject member() {
        // The server's state for the logged-in member, including Cart, Coupon and Orders, read
        // fresh on each call so a waitFor poll sees updates.
        return server.state(MEMBER_TOKEN);
    }

    /** Another shopper's phone: a request to the server outside the app. */
    private JsonObject call(String token, String name, String params) throws Exception {
        // Uses the loopback HTTPS endpoint the app talks to, naming each handler by its request,
        // e.g. AddCart becomes /AppInterface/AddCart.ashx.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.port()
                + "/AppInterface/" + name + ".ashx").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Parameters are sent form-encoded after the token; callers must already escape
            // values, as the register call does with %40 for the at sign.
            out.write(("token=" + token + "&" + params).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Every outside call is expected to succeed with status id 16; the message includes
            // the whole reply so a refusal is readable in the failure.
            assertEquals(name + " " + reply, 16, reply.getAsJsonObject("Status").get("Id").getAsInt());
            return reply;
        }
    }

    @Test
    public void cartAmountsItemsCouponAndRedeemedRewardsAreEditedOnTheServer() {
        startAsMember();
        addToCart(602, 1, 0);
        addToCart(501, 1, 0);
        openCart();
        // Two distinct products were added, so the title counts 2 lines.
        assertEquals("สินค้าในตะกร้า 2 ชิ้น", text(R.id.product_count_title));

        row(0).findViewById(R.id.plus_button).performClick();
        // Both the server's amount and the row's text must change, because the row may redraw
        // before or after the server confirms.
        waitFor("amount 2", () -> member().getAsJsonArray("Cart").get(0).getAsJsonObject().get("Amount").getAsInt() == 2
                && text(row(0), R.id.cart_item_amount_text).equals("2"));
        row(0).findViewById(R.id.minus_button).performClick();
        waitFor("amount 1", () -> text(row(0), R.id.cart_item_amount_text).equals("1"));
        assertEquals(1, member().getAsJsonArray("Cart").get(0).getAsJsonObject().get("Amount").getAsInt());

        // Row 1 is product 501, the second one added; removing it needs the confirm dialog's
        // positive button.
        row(1).findViewById(R.id.cart_item_remove).performClick();
        waitForDialog(appText("alert_shopping_cart_remove"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("one line", () -> member().getAsJsonArray("Cart").size() == 1 && text(R.id.product_count_title).contains(" 1 "));

        type(R.id.coupon_input, "TENOFF1");
        // TENOFF1 is a prefix of a valid code; idle() only lets pending work finish, since nothing
        // is expected to change, and the server coupon stays empty.
        idle();
        assertEquals("", member().get("Coupon").getAsString());
        // The full code TENOFF10 is the one the server accepts, so only now does the
        // applied-coupon panel appear.
        type(R.id.coupon_input, "TENOFF10");
        waitFor("coupon applied", () -> view(R.id.allow_coupon_layout).getVisibility() == View.VISIBLE);
        assertEquals("TENOFF10", text(R.id.allow_coupon_text));
        assertEquals("TENOFF10", member().get("Coupon").getAsString());
        // Tapping the applied coupon asks whether to remove it, and confirming clears the coupon
        // on the server and hides the panel.
        click(R.id.allow_coupon_layout);
        waitForDialog(appText("alert_coupon_remove"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("coupon removed", () -> member().get("Coupon").getAsString().isEmpty()
                && view(R.id.allow_coupon_layout).getVisibility() != View.VISIBLE);

        // The member redeems a reward from the cart; it is listed in the cart afterwards.
        assertEquals("คะแนนสะสม : 1,500", text(R.id.redeem_point));
        click(R.id.redeem_button);
        waitForScreen("RedeemFragment");
        // One step up from the default amount; with btn_transfer and btn_confirm it redeems a
        // single reward.
        click(R.id.increase_amount);
        click(R.id.btn_transfer);
        click(R.id.btn_confirm);
        waitForScreen("CartFragment");
        waitFor("reward listed", () -> view(R.id.redeem_items).getVisibility() == View.VISIBLE);
        assertEquals("Shopping Bag", text(R.id.redeem_name));
        assertEquals("1", text(R.id.redeem_amount));
        // The points fall from 1,500 to 1,200, so one Shopping Bag costs 300 points here.
        assertEquals("คะแนนสะสม : 1,200", text(R.id.redeem_point));
    }

    @Test
    public void checkoutSendsAGuestToMemberAccessAndANewMemberToPhoneThenAddress() {
        // An empty stored token makes the launch start as a guest rather than as the stored
        // member.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalbero.tvdcommerce", 0)
                .edit().putString("token", "").commit();
        // A shop channel skips the questionnaire.
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("channel", "shop"), "HomeFragment");
        addToCart(501, 1, 0);
        openCart();
        click(R.id.payment_confirm);
        waitForScreen("MemberAccessFragment");

        // The guest becomes a member through Facebook: no phone and no address yet.
        click(R.id.login_button);
        waitForScreen("LoginSecondFragment");
        // Robolectric offers no Facebook dialog, so a current token is set before the Facebook
        // button is pressed.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-checkout"));
        click(R.id.fb_login_button);
        // A preference status of 3 is what the test waits for before treating the guest as a
        // member.
        waitFor("member", () -> Application.getInstance().getPreference().getStatus() == 3);
        waitForScreen("MemberAccessFragment");
        // The app returns to MemberAccessFragment after login, so the cart is reopened to retry
        // checkout.
        openCart();
        click(R.id.payment_confirm);
        // A member with no phone number is sent to the profile editor before payment.
        waitForScreen("PersonalEditInfoFragment");

        type(R.id.edit_email, "fb.shopper@example.com");
        type(R.id.edit_first_name, "Malee");
        type(R.id.edit_last_name, "Suksan");
        type(R.id.edit_phone, "0891234567");
        click(R.id.edit_save);
        waitForDialog(appText("alert_update_profile_success"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("CartFragment");
        // The app now holds the new member's token, so the server state is looked up by that token
        // rather than MEMBER_TOKEN.
        assertEquals("0891234567", server.state(Application.getInstance().getToken())
                .getAsJsonObject("Customer").get("PhoneNumber").getAsString());

        click(R.id.payment_confirm);
        // With a phone number but still no address, the same button now leads to the address
        // screen.
        waitForScreen("ChangeAddressFragment");
    }

    @Test
    public void paymentOffersTheServersOptionsAndDebitLeadsNowhere() {
        startAsMember();
        addToCart(602, 1, 0);
        openCart();
        click(R.id.payment_confirm);
        waitForScreen("PaymentFragment");
        // Cash on delivery is checked by default when the screen opens, and the web view loads the
        // matching cod page.
        assertTrue(((RadioButton) view(R.id.payment_choice_cod)).isChecked());
        for (int id : new int[] {R.id.payment_choice_credit_card, R.id.payment_choice_debit, R.id.payment_choice_line_pay, R.id.payment_choice_transfer}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        // The gift voucher choice stays in the layout but is hidden, unlike the four shown
        // choices.
        assertEquals(View.INVISIBLE, view(R.id.payment_choice_gift_voucher).getVisibility());
        assertTrue(shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl().endsWith("Web/Payment.aspx?type=cod"));

        click(R.id.payment_choice_debit);
        click(R.id.payment_ok);
        // Choosing debit and pressing OK leaves the app on the payment screen without creating an
        // order.
        assertEquals("PaymentFragment", screen());
        assertEquals(0, member().getAsJsonArray("Orders").size());
    }

    @Test
    public void cashOnDeliveryOrderEmptiesTheCart() {
        startAsMember();
        // Two units of product 602 are ordered, so the order price and the stock both reflect an
        // amount of 2.
        addToCart(602, 2, 0);
        openCart();
        checkout(R.id.payment_choice_cod);
        click(R.id.payment_confirm);
        waitForDialog(appText("alert_order_success"));
        JsonObject order = member().getAsJsonArray("Orders").get(0).getAsJsonObject();
        assertEquals("OrderCOD", order.get("Payment").getAsString());
        assertEquals("690.00", order.get("Price").getAsString());
        assertEquals(0, member().getAsJsonArray("Cart").size());
        // Stock is read from the stub server after the order, so it shows the units this order
        // took.
        assertEquals(78, server.stock(602));
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("HomeFragment");
        // Once the cart is empty, the header's item count badge is gone, not just zero.
        assertEquals(View.GONE, view(R.id.cart_count).getVisibility());
    }

    @Test
    public void cashOnDeliveryOfAProductSoldMeanwhileIsRefused() throws Exception {
        startAsMember();
        addToCart(103, 1, 0);
        openCart();
        // The app is left on the confirm screen while the second shopper orders, so its cart still
        // holds a speaker that has run out.
        checkout(R.id.payment_choice_cod);
        // Meanwhile another shopper buys the last speaker.
        String other = call("", "Initialize", "os=2").getAsJsonObject("Data").get("Token").getAsString();
        other = call(other, "Register", "email=other%40example.com&password=other1234&firstName=Other&lastName=Shopper&dob=199001")
                .getAsJsonObject("Data").get("Token").getAsString();
        call(other, "AddCart", "id=103&amount=1&subscription=1&promotionOption=0&mode=1");
        // The other shopper needs an address before OrderCOD will go through.
        call(other, "UpdateCustomerAddress", "type=1&addtype=0&Number=1&Road=Rama+IV&Province=1&District=1001&SubDistrict=100101"
                + "&ReceiverName=Other&ReceiverPhoneNumber=0800000000");
        // confirmPrice 1290 is the price of one speaker, the only line in this cart.
        call(other, "OrderCOD", "confirmPrice=1290&couponCode=&specialProductId=0&push=0&one23=false");
        assertEquals(0, server.stock(103));

        click(R.id.payment_confirm);
        // The refusal dialog names the product that is short; no order is recorded and the app
        // returns to the cart.
        waitForDialog("สินค้าไม่พอค่ะ\n1. Bluetooth Speaker");
        assertEquals(0, member().getAsJsonArray("Orders").size());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("CartFragment");
    }

    @Test
    public void bankTransferNeedsAChannelAndABankThenShowsThePaySlip() throws Exception {
        openTransfer();
        // The submit button shows the price of this one-line cart.
        assertEquals("ชำระเงิน 370 บาท", text(R.id.card_submit));

        // Without a channel chosen, submit neither moves on nor creates an order.
        click(R.id.card_submit);
        assertEquals("PaymentTransferFragment", screen());
        assertEquals(0, member().getAsJsonArray("Orders").size());

        ((Spinner) view(R.id.channel_spinner)).setSelection(1);
        // Lets the spinner's selection listener run; channel 1 reveals the bank panel, which is
        // hidden otherwise.
        idle();
        assertEquals(View.VISIBLE, view(R.id.bank_panel).getVisibility());
        ((Spinner) view(R.id.bank_spinner)).setSelection(2);
        // Bank index 2 is the one the server records as agent ATM SCB.
        idle();
        click(R.id.card_submit);
        waitForScreen("TransferWebViewFragment");
        JsonObject order = member().getAsJsonArray("Orders").get(0).getAsJsonObject();
        assertEquals("ATM SCB", order.get("Agent").getAsString());
        WebView page = (WebView) view(R.id.instruction_web_view);
        // The transfer page is loaded for the order just created, by its id.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/Web/Transfer.aspx?order=" + order.get("Id").getAsLong()));

        renderPaySlip(page);
        // The order success dialog appears only after the page reports its content, and the cart
        // is already emptied by then.
        waitForDialog(appText("alert_order_success"));
        assertEquals(0, member().getAsJsonArray("Cart").size());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog("The pay-in slip has been saved to your pictures");
        // The slip is written as a jpg into the public pictures directory under TVDmomoDeal.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TVDmomoDeal").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
    }

    @Test
    public void linePayNeedsTheLineAppAndItsReturnIsConfirmedUnpaidThenPaid() {
        startAsMember();
        addToCart(602, 1, 0);
        openCart();
        checkout(R.id.payment_choice_line_pay);
        click(R.id.payment_confirm);
        // Without the LINE package installed, no order is placed; the alert's OK opens the store
        // page for LINE instead.
        waitForDialog("กรุณาติดตั้ง LINE ก่อนทำรายการค่ะ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, member().getAsJsonArray("Orders").size());

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        // Installing a package under LINE's name is enough for the app to treat LINE as present
        // and open it.
        shadowOf(activity.getPackageManager()).installPackage(line);
        click(R.id.payment_confirm);
        waitFor("LINE opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        String uri = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(uri, uri.startsWith("line://pay/"));
        // 14 is the length of "transactionId=", so this keeps only the id that follows it.
        String transactionId = uri.substring(uri.indexOf("transactionId=") + 14);
        JsonObject order = member().getAsJsonArray("Orders").get(0).getAsJsonObject();
        assertEquals(700, order.get("Status").getAsInt());

        // LINE hands the payment back to the app.
        Intent back = new Intent(activity, MainActivity.class).putExtra("transactionId", transactionId);
        controller.newIntent(back);
        waitForDialog("การชำระเงินไม่สำเร็จ");
        // While the server reports the payment unpaid, the order keeps status 700 and the failure
        // dialog leads home.
        assertEquals(700, member().getAsJsonArray("Orders").get(0).getAsJsonObject().get("Status").getAsInt());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("HomeFragment");

        // The same return intent is delivered again after the server marks the payment paid, and
        // now the order reaches status 705 and the cart empties.
        server.setPaid(true);
        controller.newIntent(back);
        waitForDialog("ทำรายการเสร็จสมบูรณ์แล้วค่ะ");
        assertEquals(705, member().getAsJsonArray("Orders").get(0).getAsJsonObject().get("Status").getAsInt());
        assertEquals(0, member().getAsJsonArray("Cart").size());
    }

    @Test
    public void aPaySlipThatCannotBeSavedIsNotReportedAsSaved() throws Exception {
        openTransfer();
        ((Spinner) view(R.id.channel_spinner)).setSelection(1);
        idle();
        ((Spinner) view(R.id.bank_spinner)).setSelection(2);
        idle();
        click(R.id.card_submit);
        waitForScreen("TransferWebViewFragment");
        // A file holds the name of the pay-slip folder, so no image can be written there.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file named TVDmomoDeal blocks the slip folder from being created, so saving the
        // image fails.
        assertTrue(new File(pictures, "TVDmomoDeal").createNewFile());

        renderPaySlip((WebView) view(R.id.instruction_web_view));
        waitForDialog(appText("alert_order_success"));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the success dialog, no message saying the slip was saved is shown.
        assertEquals(null, dialogMessage());
    }

    @Test
    public void cartRowsShowPricesDiscountsAndTotalsByTheCartRules() {
        startAsMember();
        // Promotion 1 on product 101 is 500 off each, so 2 units give 11,980 less 1,000, which is
        // 10,980.
        addToCart(101, 2, 1); // 5,990 (list 7,990), promotion: 500 off each
        // Promotion 2 on product 301 is 10% off: 3 × 390 = 1,170, the discount is 117 and the
        // final total is 1,053.
        addToCart(301, 3, 2); // 390 (list 450), promotion: 10% off
        addToCart(103, 1, 0); // 1,290, no list price, no promotion
        openCart();

        View tv = row(0);
        assertEquals("5,990", text(tv, R.id.cart_item_price));
        assertEquals("7,990", text(tv, R.id.cart_item_price_display));
        assertTrue((((TextView) tv.findViewById(R.id.cart_item_price_display)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // 5990/7990 = 0.7497 is rounded to a tenth (0.7) first: 30% off, 2,000 less.
        assertEquals("30% (2,000)", text(tv, R.id.cart_item_price_discount));
        assertEquals("11,980", text(tv, R.id.cart_item_total_price));
        assertEquals("1,000", text(tv, R.id.cart_item_discount));
        assertEquals("10,980", text(tv, R.id.cart_item_final_total_price));
        assertEquals("* Save 500 THB", text(tv, R.id.text_promotion));

        View lipstick = row(1);
        // 390/450 = 0.867 rounds to 0.9, so the label reads 10%, with the amount 450 − 390 = 60.
        assertEquals("10% (60)", text(lipstick, R.id.cart_item_price_discount));
        assertEquals("1,170", text(lipstick, R.id.cart_item_total_price));
        assertEquals("117", text(lipstick, R.id.cart_item_discount));
        assertEquals("1,053", text(lipstick, R.id.cart_item_final_total_price));

        View speaker = row(2);
        // With no list price and no promotion, the strike-through price is kept in the layout but
        // hidden, while the other three parts collapse.
        assertEquals(View.INVISIBLE, speaker.findViewById(R.id.cart_item_price_display).getVisibility());
        assertEquals(View.GONE, speaker.findViewById(R.id.cart_item_price_discount).getVisibility());
        assertEquals(View.GONE, speaker.findViewById(R.id.discount_panel).getVisibility());
        assertEquals(View.GONE, speaker.findViewById(R.id.total_panel).getVisibility());

        // Summary: the server's totals; free shipping over 1,000.
        assertEquals("14,440", text(R.id.cart_summary_price));
        // 11,980 + 1,170 + 1,290 = 14,440 before promotions, and 10,980 + 1,053 + 1,290 = 13,323
        // after them.
        assertEquals("13,323", text(R.id.cart_summary_total_price));
        assertEquals("0", text(R.id.cart_summary_shipping_cost));
        assertEquals(View.GONE, view(R.id.summary_discount_panel).getVisibility());

        // The confirm screen shows the same rows and hands the cart's total to the order.
        checkout(R.id.payment_choice_cod);
        assertEquals("30% (2,000)", text(row(0), R.id.cart_item_price_discount));
        assertEquals("13,323", text(R.id.cart_summary_total_price));
        // The confirm screen stores the cart's total on the Application; compareTo is used so the
        // scale of the BigDecimal does not matter.
        assertEquals(0, Application.getInstance().getShoppingCartConfirmPrice().compareTo(new java.math.BigDecimal("13323")));
        assertEquals("เก็บเงินปลายทาง", text(R.id.cart_summary_payment_channel));
    }
}
