/*
 * Exercises how the app reaches content from outside the normal menus, and how it reacts when
 * requests go wrong, all against the local stub server. The tests open news overlays and their
 * script bridge, links delivered in launch or new intents, and push notifications from the intent
 * service up to the popup dialog. They also cover the web service connector's alerts for failures,
 * server errors, bad data and caution replies. The server is steered per test through
 * editNextReply, which rewrites only the next reply to a named request, and it records push
 * statuses and exception reports that the tests read back.
 */
package com.dalbero.tvdshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalbero.library.network.HttpListener;
import com.dalbero.stubserver.ShopServer;
import com.dalbero.tvdshop.services.GCMIntentService;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.google.gson.JsonObject;

import java.io.EOFException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** News links, web pages, deep links, push notifications, and error handling and reporting. */
public class LinksPushErrorTest extends ShopTestBase {

    /**
     * A single news entry, shaped like one element of the NewsLink array in the home data reply.
     */
    private static final String NEWS = "{\"Link\":\"Web/Instruction.aspx\",\"ExposeToken\":false,\"PushId\":0,"
            + "\"Height\":400,\"Width\":300}";

    private String serverUrl(String page) {
        // Builds the absolute URL the app is expected to load for a server-relative page.
        return "https://127.0.0.1:" + server.port() + "/" + page;
    }

    private Intent intent(String... extras) {
        // Extras come in name and value pairs, so an odd count would run past the array's end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Taps the drawer's first category row (Electronics): a SearchProduct request. */
    private void openFirstCategory() {
        ((ViewGroup) activity.findViewById(R.id.side_menu_container)).getChildAt(0).performClick();
        // Lets the click's SearchProduct request go out and its reply be handled before the caller
        // checks the result.
        idle();
    }

    @Test
    public void newsOverlayScriptOpensTheLinkedProduct() throws Exception {
        // Only the next home data reply gains the news entry, so the overlay appears just for this
        // launch.
        server.editNextReply("LoadHomeData", 200, r -> r.replace("\"NewsLink\":[]", "\"NewsLink\":[" + NEWS + "]"));
        startAsMember();
        View overlay = view(R.id.news_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        WebView news = (WebView) view(R.id.webnews);
        assertEquals(serverUrl("Web/Instruction.aspx"), shadowOf(news).getLastLoadedUrl());

        // The page's script calls the object registered as "android", off the UI thread: it
        // reports an error of its own, then pushes the link.
        Object page = shadowOf(news).getJavascriptInterface("android");
        Method push = page.getClass().getMethod("onJavascriptPush", String.class);
        Method error = page.getClass().getMethod("onError", String.class);
        assertTrue(push.isAnnotationPresent(JavascriptInterface.class));
        push.setAccessible(true);
        error.setAccessible(true);
        // The script bridge is called on its own thread, as from a page script, so the app must
        // post the navigation to the UI thread. The error report is sent first, and the push must
        // still work afterwards.
        Thread script = new Thread(() -> {
            try {
                error.invoke(page, "TypeError: banner is undefined");
                push.invoke(page, "product=101");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        script.start();
        // Waiting for the thread to end means both calls have been made before the screen is
        // checked.
        script.join();

        waitForScreen("ProductDetailFragment");
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // product=101 from the push opens that product, and the overlay is hidden once it does.
        assertTrue(visibleTexts(current().getView()).contains("LED TV 32 inch"));
    }

    @Test
    public void supportOpensTheServersSupportPage() {
        startAsMember();
        click(R.id.btnCustomer);
        waitForScreen("WebViewFragment");
        WebView page = (WebView) view(R.id.instruction_web_view);
        assertEquals(serverUrl("Web/TVDSupport.aspx"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void linksDeliveredToTheRunningAppOpenTheirTargets() {
        startAsMember();
        // Each new intent goes to the running activity; the product, category and link extras each
        // pick a different screen.
        controller.newIntent(intent("product", "101"));
        waitForScreen("ProductDetailFragment");
        assertTrue(visibleTexts(current().getView()).contains("LED TV 32 inch"));

        controller.newIntent(intent("category", "3", "special", "0", "title", "Beauty"));
        waitForScreen("ProductListFragment");
        assertTrue(visibleTexts(current().getView()).contains("Lipstick Red"));

        controller.newIntent(intent("link", "Web/Delivery.aspx"));
        waitForScreen("WebViewFragment");
        assertEquals(serverUrl("Web/Delivery.aspx"),
                shadowOf((WebView) view(R.id.instruction_web_view)).getLastLoadedUrl());

        // The market extra is URL-encoded; the app decodes it into a view intent for the store and
        // finishes itself.
        controller.newIntent(intent("market", "market%3A%2F%2Fdetails%3Fid%3Dcom.example.other"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.other", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithChannelSkipsTheQuestionnaireAndOpensTheLink() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalbero.tvdcommerce", 0)
                .edit().putString("token", "").commit();
        // A channel extra on the first launch skips the questionnaire, and the product extra is
        // still honoured.
        launch(intent("channel", "tv1", "product", "402"), "ProductDetailFragment");
        assertTrue(visibleTexts(current().getView()).contains("Whey Protein 2 lb"));
        assertEquals("tv1", Application.getInstance().getChannel());
        // The server's Asked flag stays false because no questionnaire was shown.
        assertFalse(server.state(Application.getInstance().getToken()).get("Asked").getAsBoolean());
    }

    @Test
    public void aThaiChannelNameGoesOutWithTheRequestsAfterIt() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalbero.tvdcommerce", 0)
                .edit().putString("token", MEMBER_TOKEN).commit();
        // The channel name is non-ASCII, yet a later SearchProduct request still succeeds.
        launch(intent("channel", "ช่องสาม"), "HomeFragment");
        assertEquals("ช่องสาม", Application.getInstance().getChannel());
        openFirstCategory();
        waitForScreen("ProductListFragment");
        assertTrue(visibleTexts(current().getView()).contains("LED TV 32 inch"));
    }

    @Test
    public void viewProductLaunchSkipsTheSplash() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalbero.tvdcommerce", 0)
                .edit().putString("token", MEMBER_TOKEN).commit();
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ViewProduct", 602),
                "ProductDetailFragment");
        assertTrue(visibleTexts(current().getView()).contains("Dark Roast Coffee 250 g"));
        // The product screen opens directly; only one fragment ends up in the home container.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.home_container).count());
    }

    @Test
    public void pushIsRecordedNotifiedShownAndOpened() {
        startAsMember();
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, GCMIntentService.class).putExtra("pushId", "77")
                .putExtra("messageType", "1").putExtra("header", "News").putExtra("message", "Flash sale today");
        // The service is driven synchronously, so the push is handled within this call.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        // The received status is reported to the server in the background, so the test polls for
        // it.
        waitFor("received status", () -> server.pushRecords().size() == 1);
        JsonObject received = server.pushRecords().get(0);
        assertEquals(77, received.get("Push").getAsInt());
        assertEquals(Application.PUSH_STATUS_RECEIVED, received.get("Action").getAsInt());

        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GCMIntentService.NOTIFICATION_ID);
        // The notification's pending intent opens MainActivity and flags itself as coming from a
        // notification.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("IsNotification", false));

        // The message dialog over the lock screen closes itself after 5 s.
        Intent wake = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), wake.getComponent().getClassName());
        // The screen was woken for the dialog and is then left to the system again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        TransparentActivity popup = Robolectric.buildActivity(TransparentActivity.class, wake).setup().get();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Flash sale today", ((TextView) shown.findViewById(R.id.dialog_message)).getText().toString());
        // At 4,900 ms the dialog still shows; the last 100 ms, reaching 5 s, close it and finish
        // the popup activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(shown.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shown.isShowing());
        assertTrue(popup.isFinishing());

        // Tapping the notification brings the running app forward (singleTask).
        controller.newIntent(open);
        waitFor("opened status", () -> server.pushRecords().size() == 2);
        assertEquals(77, server.pushRecords().get(1).get("Push").getAsInt());
        assertEquals(Application.PUSH_STATUS_OPEN, server.pushRecords().get(1).get("Action").getAsInt());
    }

    @Test
    public void pushWithoutPushIdIsIgnored() {
        startAsMember();
        Context app = RuntimeEnvironment.getApplication();
        // No pushId extra: nothing is recorded, notified or started.
        Intent push = new Intent(app, GCMIntentService.class).putExtra("messageType", "1").putExtra("message", "Hi");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        idle();
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GCMIntentService.NOTIFICATION_ID));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.pushRecords().isEmpty());
    }

    @Test
    public void connectionFailureOffersARetryThatStartsTheAppOnceTheServerAnswers() throws Exception {
        // The port is kept so the restarted server answers at the same address the app already
        // uses.
        int port = server.port();
        server.stop();
        start(MEMBER_TOKEN, "SplashFragment");
        AlertDialog alert = waitForDialog(appText("alert_error_connection"));
        assertEquals(appText("alert_button_retry"), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The server comes back before retry is pressed, so the retry's request succeeds and the
        // app reaches home.
        server = ShopServer.start(port);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("HomeFragment");
    }

    @Test
    public void failureIsReportedAndItsRetryResendsTheRequest() {
        startAsMember();
        // The 404 applies only to the next SearchProduct, so the retry gets a normal reply.
        server.editNextReply("SearchProduct", 404, r -> "Not found");
        openFirstCategory();
        waitForDialog(appText("alert_error_not_found"));
        waitFor("error report", () -> server.exceptionReports().size() == 1);
        JsonObject report = server.exceptionReports().get(0).getAsJsonObject("Fields");
        // A 404 makes HttpURLConnection's input stream throw FileNotFoundException, and the app's
        // report names it along with the member token.
        assertTrue(report.get("exception").getAsString().contains("FileNotFoundException"));
        assertEquals(MEMBER_TOKEN, report.get("token").getAsString());

        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("ProductListFragment");
        assertTrue(visibleTexts(current().getView()).contains("LED TV 32 inch"));
    }

    @Test
    public void serverErrorAndBadDataAlertAndStayPut() {
        startAsMember();
        // Status 243 is not the success id, so the reply counts as a server error.
        server.editNextReply("SearchProduct", 200, r -> "{\"Status\":{\"Id\":243,\"Message\":\"\"}}");
        openFirstCategory();
        waitForDialog(appText("alert_server_error"));
        press(DialogInterface.BUTTON_POSITIVE);

        // A body that is not JSON is shown as a data error; in both cases the app stays on the
        // home screen.
        server.editNextReply("SearchProduct", 200, r -> "<html>Service Unavailable</html>");
        openFirstCategory();
        waitForDialog(appText("alert_error_data"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("HomeFragment", screen());
    }

    @Test
    public void cautionButtonsOpenTheirLinks() {
        startAsMember();
        // The caution has CanProceed false, so no product list opens. Its first button, with an
        // empty Url, is the negative button; the second carries a link.
        server.editNextReply("SearchProduct", 200, r -> "{\"Status\":{\"Id\":16,\"Message\":\"OK\"},\"Data\":{\"Caution\":"
                + "{\"Text\":\"This shelf is closed today\",\"CanProceed\":false,\"Buttons\":[{\"Text\":\"Close\",\"Url\":\"\"},"
                + "{\"Text\":\"See today's TV\",\"Url\":\"product=101\"}]}}}");
        openFirstCategory();
        AlertDialog caution = waitForDialog("This shelf is closed today");
        assertEquals("Close", caution.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("HomeFragment", screen());

        // The positive button follows its caution link, product=101, to the product screen.
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("ProductDetailFragment");
        assertTrue(visibleTexts(current().getView()).contains("LED TV 32 inch"));
    }

    /** The connector's rules: Caution before parsing, and silent retries of dropped connections. */
    @Test
    public void connectorCautionAndEofRetryRules() throws Exception {
        startAsMember();
        int[] heard = {0};
        WebServiceConnector connector = new WebServiceConnector(activity);
        // Any request will do: it is sent once so the connector's listener is set up, and this
        // push status call gives the server its first push record.
        connector.updatePushStatus(9, 3, (response, data) -> heard[0]++);
        waitFor("reply", () -> heard[0] == 1);
        // The connector's listener is read by reflection so replies and errors can be fed to it
        // directly, without the network.
        Field field = WebServiceConnector.class.getDeclaredField("mainListener");
        field.setAccessible(true);
        HttpListener listener = (HttpListener) field.get(connector);

        // CanProceed false: the caution alone, the caller hears nothing.
        listener.onSuccess("{\"Status\":{\"Id\":16,\"Message\":\"OK\"},\"Data\":{\"Caution\":{\"Text\":\"Stop\",\"CanProceed\":false}}}");
        assertEquals("Stop", dialogMessage());
        assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The count is still 1 from the real reply: a caution that cannot proceed stops the
        // caller's callback.
        assertEquals(1, heard[0]);
        press(DialogInterface.BUTTON_POSITIVE);
        // CanProceed true with one button: the caution shows and the caller is answered.
        listener.onSuccess("{\"Status\":{\"Id\":16,\"Message\":\"OK\"},\"Data\":{\"Caution\":{\"Text\":\"Note\","
                + "\"CanProceed\":true,\"Buttons\":[{\"Text\":\"Fine\",\"Url\":\"\"}]}}}");
        assertEquals("Note", dialogMessage());
        // With CanProceed true, the callback runs as well as the caution.
        assertEquals(2, heard[0]);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("HomeFragment", screen());

        // Five dropped connections are re-sent silently; the sixth asks the user.
        for (int i = 0; i < 5; i++) {
            listener.onError(new EOFException());
        }
        // Five dropped connections show no alert, because each one re-sends the request.
        assertNull(dialog());
        long end = System.currentTimeMillis() + 20000;
        while (server.pushRecords().size() < 6 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The first record plus five re-sends of push 9 make six records on the server.
        assertEquals(6, server.pushRecords().size());
        assertEquals(9, last(server.pushRecords()).get("Push").getAsInt());
        listener.onError(new EOFException());
        // The sixth dropped connection is over the silent limit, so the connection alert is shown.
        assertEquals(appText("alert_error_connection"), dialogMessage());
    }
}
