/*
 * Drives the seed member's profile screens in MainActivity and checks both what those screens show
 * and what the replacement shop server stored under the member's token. Each test starts the app
 * as the member, then moves through fragments by clicking views and waiting for each fragment's
 * class name. It then polls the server state or the visible texts until the expected result
 * appears. The navigation helpers build on each other: openProfile, then openAddressMenu, then
 * openBillingAddress, with openRedeem also starting from openProfile. Some tests rewrite server
 * replies to force refused lookups, and the Pictures provider supplies the file behind a picked
 * image Uri.
 */
package com.dalbero.tvdshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs reached from the member's profile: addresses, profile picture, order history, redeem. */
public class MemberAreaTest extends ShopTestBase {

    /** The seed member opens the drawer's "Profile" row. */
    private void openProfile() {
        // startAsMember returns only once HomeFragment is up, so the drawer's bottom row exists
        // before its first child is clicked.
        startAsMember();
        ((ViewGroup) activity.findViewById(R.id.side_menu_bottom)).getChildAt(0).performClick();
        // performClick is not followed by idle() here, so this wait is what runs the looper until
        // the profile appears.
        waitForScreen("ProfileFragment");
    }

    /**
     * Every step waits for its fragment before the next click, because view() only searches the
     * current fragment's view tree.
     */
    private void openAddressMenu() {
        openProfile();
        click(R.id.personal_info);
        waitForScreen("PersonalInfoFragment");
        click(R.id.change_billing_address);
        waitForScreen("AddressMenuFragment");
    }

    /**
     * Returns only once the saved postcode has been restored, so each test starts from the fully
     * filled form.
     */
    private void openBillingAddress() {
        openAddressMenu();
        click(R.id.billing_btn);
        waitForScreen("ChangeAddressFragment");
        // The saved address (Bangkok, Bang Rak, Si Lom) is restored level by level.
        waitFor("saved address", () -> text(R.id.input_address_postcode).equals("10500"));
    }

    /** Picks the item once its list has arrived, and again if a late reply reloads the list. */
    private void select(int spinner, String item) {
        // Each poll of waitFor idles the looper for 50 ms. The item must stay selected for more
        // than 20 polls in a row, about a second of looper time. If a late reply resets the list
        // at, say, poll 10, the counter drops to 0 and the item is chosen again. An item that
        // never appears in the list fails at waitFor's 20-second limit.
        Spinner s = (Spinner) view(spinner);
        // The count is kept in a one-element array because the lambda cannot reassign a captured
        // local.
        int[] stable = {0};
        waitFor(item + " chosen", () -> {
            if (String.valueOf(s.getSelectedItem()).equals(item)) {
                return ++stable[0] > 20;
            }
            stable[0] = 0;
            for (int i = 0; i < s.getCount(); i++) {
                if (String.valueOf(s.getItemAtPosition(i)).equals(item)) {
                    s.setSelection(i);
                }
            }
            return false;
        });
    }

    /**
     * The postcode 50300 is filled in by the app from the chosen sub-district, not typed. Apply
     * returns to the address menu once the server has accepted the address.
     */
    @Test
    public void billingAddressIsChosenLevelByLevelAndSavedOnTheServer() {
        openBillingAddress();
        select(R.id.input_address_province, "Chiang Mai");
        select(R.id.input_address_district, "Mueang Chiang Mai");
        select(R.id.input_sub_district, "Chang Moi");
        waitFor("postcode", () -> text(R.id.input_address_postcode).equals("50300"));
        type(R.id.input_address_road, "Nimmanhaemin");
        click(R.id.input_address_apply);
        waitForScreen("AddressMenuFragment");

        // The address is stored by numeric ids, and the asserted ids nest: province 2, district
        // 2001, sub-district 200102.
        JsonObject billing = server.state(MEMBER_TOKEN).getAsJsonObject("Addresses").getAsJsonObject("1");
        assertEquals(2, billing.get("Province").getAsInt());
        assertEquals(2001, billing.get("District").getAsInt());
        assertEquals(200102, billing.get("SubDistrict").getAsInt());
        assertEquals("Nimmanhaemin", billing.get("Road").getAsString());
    }

    @Test
    public void addressWithoutProvinceIsRefusedAndLeavingWithEditsAsks() {
        openBillingAddress();
        // An edit made before a refused apply still counts as unsaved.
        type(R.id.input_address_soi, "5");
        // Choosing this item leaves no province, so the apply below is refused with the
        // incomplete-address alert.
        select(R.id.input_address_province, "กรุณาเลือกจังหวัด");
        click(R.id.input_address_apply);
        waitForDialog(appText("alert_address_incomplete"));
        press(DialogInterface.BUTTON_POSITIVE);

        // onBackPressed is called directly, not through click(), so idle() has to run the looper
        // before the unsaved-changes alert can be awaited.
        activity.onBackPressed();
        idle();
        waitForDialog(appText("alert_address_got_change"));
        assertEquals("ChangeAddressFragment", screen());
        // District 1002 is the address saved before the test, so neither the refused apply nor the
        // back press wrote anything.
        assertEquals(1002, server.state(MEMBER_TOKEN).getAsJsonObject("Addresses").getAsJsonObject("1")
                .get("District").getAsInt());
    }

    @Test
    public void addressWhoseDistrictsNeverArrivedIsRefused() {
        openAddressMenu();
        // Every district lookup fails, so the saved province's districts never arrive.
        AtomicInteger refused = new AtomicInteger();
        // The operator registers itself again on each call, so every later LoadDistrict reply
        // becomes status 243 rather than only the next one. It also counts how many lookups were
        // made.
        server.editNextReply("LoadDistrict", 200, new UnaryOperator<String>() {
            @Override
            public String apply(String reply) {
                refused.incrementAndGet();
                server.editNextReply("LoadDistrict", 200, this);
                return "{\"Status\":{\"Id\":243,\"Message\":\"\"}}";
            }
        });
        click(R.id.billing_btn);
        waitForScreen("ChangeAddressFragment");
        // Laying out the screen selects the saved province twice, and each refused lookup shows
        // its alert; the user closes both.
        waitFor("both lookups refused", () -> refused.get() == 2 && serverErrorAlerts().size() == 2);
        for (AlertDialog alert : serverErrorAlerts()) {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // With no district list loaded, apply is refused just as a missing province is.
        click(R.id.input_address_apply);
        waitForDialog(appText("alert_address_incomplete"));
        assertEquals("ChangeAddressFragment", screen());
    }

    /**
     * dialog() only sees the latest alert, so this scans every shown dialog to find the two
     * server-error alerts that are open together.
     */
    private List<AlertDialog> serverErrorAlerts() {
        List<AlertDialog> alerts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).equals(appText("alert_server_error"))) {
                alerts.add((AlertDialog) d);
            }
        }
        return alerts;
    }

    /** A picture picker's content provider: each picked Uri resolves to one file path. */
    public static class Pictures extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every query returns this one path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Uri, projection and selection are ignored, so any query gets a one-row cursor
            // whose DATA column holds the path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are not used by the picker flow: insert returns null and delete and update report
         * 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Taps the drawer's picture, checks that the app asked for ACTION_PICK with request code 1,
     * and hands back the given result and data. The idle lets the app's result handling run before
     * the view is returned.
     */
    private ImageView pickProfilePicture(int result, Intent data) {
        ImageView picture = (ImageView) ((ViewGroup) activity.findViewById(R.id.user_icon_container)).getChildAt(0);
        picture.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, result, data);
        idle();
        return picture;
    }

    @Test
    public void pickedProfilePictureIsShownInTheDrawer() throws Exception {
        // A blank 250×250 PNG; its path is served by the provider registered under the authority
        // "pictures", which the content Uri below names.
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB), "png", file);
        Pictures.path = file.getPath();
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        startAsMember();

        ImageView picture = pickProfilePicture(Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pictures/images/7")));
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The shown bitmap is 125×125, half the picked 250 pixels on each side.
        assertEquals(125, shown.getWidth());
        assertEquals(125, shown.getHeight());
        // The upload runs on its own thread; the server then links the JPEG it received.
        waitFor("upload", () -> !server.state(MEMBER_TOKEN).getAsJsonObject("Customer").get("ProfilePicture").getAsString().isEmpty());
        String url = server.state(MEMBER_TOKEN).getAsJsonObject("Customer").get("ProfilePicture").getAsString();
        assertTrue(url, url.matches("https://.*/img/profile\\d+\\.jpg"));
        try (InputStream in = new URL(url).openStream()) {
            // FF D8 is the JPEG start-of-image marker, so the stored file is a JPEG even though a
            // PNG was picked.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void cancelledPickerChangesNothing() {
        startAsMember();
        // The drawable is captured before the pick so that assertSame checks the very same
        // instance is still shown.
        Drawable placeholder = ((ImageView) ((ViewGroup) activity.findViewById(R.id.user_icon_container)).getChildAt(0)).getDrawable();
        ImageView picture = pickProfilePicture(Activity.RESULT_CANCELED, null);
        assertSame(placeholder, picture.getDrawable());
        assertNull(dialog());
        assertEquals("", server.state(MEMBER_TOKEN).getAsJsonObject("Customer").get("ProfilePicture").getAsString());
    }

    @Test
    public void orderHistoryListsTheOrderAndOpensItsDetail() {
        openProfile();
        // An order paid on delivery, placed through the app's own web-service calls: one pair of
        // shoes (2,490 THB, free shipping).
        Application.getInstance().getWebService().addCart(502, (r, d) -> Application.getInstance().getWebService()
                .orderCOD(new BigDecimal("2490"), "", 0, "false", (r2, d2) -> { }));
        // The order is placed through web-service calls, not the UI, so the test waits on the
        // server until it has recorded the order.
        waitFor("order", () -> server.state(MEMBER_TOKEN).getAsJsonArray("Orders").size() == 1);
        // The SOCode is read from the server so the list row and the detail screen can be matched
        // against it.
        String so = server.state(MEMBER_TOKEN).getAsJsonArray("Orders").get(0).getAsJsonObject().get("SOCode").getAsString();

        click(R.id.history_info);
        waitForScreen("OrderListFragment");
        ListView list = (ListView) view(R.id.order_list);
        // The list fills after its reply arrives, so its single row is awaited rather than read at
        // once.
        waitFor("order row", () -> list.getChildCount() == 1);
        String row = visibleTexts(list.getChildAt(0));
        assertTrue(row, row.contains(so));
        // The row also shows the member's saved delivery address, joined into one line.
        assertTrue(row, row.contains("99/1 Silom Tower 3 Silom Si Lom Bang Rak Bangkok 10500"));

        list.getChildAt(0).performClick();
        waitForScreen("OrderDetailFragment");
        String detail = visibleTexts(current().getView());
        assertTrue(detail, detail.contains(so) && detail.contains("Running Shoes"));
    }

    private void openRedeem() {
        openProfile();
        click(R.id.redeem_info);
        waitForScreen("RedeemFragment");
    }

    @Test
    public void rewardIsRedeemedForPointsAndShownInHistory() {
        openRedeem();
        click(R.id.redeem_image);
        waitForScreen("RedeemDetailFragment");
        activity.onBackPressed();
        waitForScreen("RedeemFragment");

        click(R.id.increase_amount);
        click(R.id.increase_amount);
        click(R.id.decrease_amount);
        click(R.id.btn_transfer);
        // Two increases and one decrease leave an amount of 1, as "Shopping Bag 1" in the summary
        // shows.
        assertTrue(text(R.id.name_and_amount), text(R.id.name_and_amount).contains("Shopping Bag 1"));
        click(R.id.btn_confirm);
        waitFor("points spent", () -> server.state(MEMBER_TOKEN).get("Points").getAsInt() == 1200);
        click(R.id.history_list);
        waitFor("history", () -> visibleTexts(view(R.id.redeem_main_panel)).contains("Shopping Bag"));
        // The history panel shows the remaining 1200 points with a thousands separator.
        assertEquals("1,200", text(R.id.response_code));
    }

    @Test
    public void confirmTappedTwiceRedeemsOnce() {
        openRedeem();
        int redeemed = server.state(MEMBER_TOKEN).getAsJsonArray("History").size();
        click(R.id.increase_amount);
        click(R.id.btn_transfer);
        // Both taps are made without idling, so the second lands before the first request's reply
        // has been handled.
        view(R.id.btn_confirm).performClick();
        view(R.id.btn_confirm).performClick();
        waitFor("the popup closed", () -> current().getView().findViewById(R.id.btn_confirm) == null);
        idle();
        // 1500 minus a single 300 is 1200, and the history grew by one entry, so only one redeem
        // reached the server.
        assertEquals(1200, server.state(MEMBER_TOKEN).get("Points").getAsInt());
        assertEquals(redeemed + 1, server.state(MEMBER_TOKEN).getAsJsonArray("History").size());
    }

    @Test
    public void codeIsSentOnlyWhenLongEnoughAndAddsPoints() {
        openRedeem();
        click(R.id.code_use);
        type(R.id.code_text, "WELC");
        // A four-character code leaves the send button disabled.
        assertFalse(view(R.id.btn_send_code).isEnabled());
        type(R.id.code_text, "WELCOME500");
        click(R.id.btn_send_code);
        // The ten-character code is accepted and adds 500 points: 1500 + 500 = 2000.
        waitFor("points added", () -> server.state(MEMBER_TOKEN).get("Points").getAsInt() == 2000);
        waitFor("message", () -> visibleTexts(view(R.id.redeem_main_panel)).contains("You received 500 points"));
    }
}
