package com.dalbero.tvdshop;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbero.library.BaseFragment;
import com.dalbero.stubserver.ShopServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app's MainActivity under Robolectric against a fresh replacement shop server, and
 * drives it the way a user does.
 */
@RunWith(ShopTestBase.Runner.class)
public abstract class ShopTestBase {

    /** Takes org.apache.http from the class path (httpclient) rather than from the android-all
     *  jar, whose few older classes of that package don't fit httpclient's. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /** The seed member's session (member@example.com / member1234). */
    protected static final String MEMBER_TOKEN = "5eed0000000000000000000000000001";
    protected static final String MEMBER_EMAIL = "member@example.com";
    protected static final String MEMBER_PASSWORD = "member1234";

    protected ShopServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Trust first: the first TLS setup without trust managers (the server's) fixes the JVM's default one.
        ShopServer.trustServerCertificate();
        server = ShopServer.start(0);
        System.setProperty("shop.server", "127.0.0.1:" + server.port());
        // The app keeps its state in static singletons; a new run starts them afresh.
        Field instance = Application.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Constructor<Application> constructor = Application.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
        Field stack = BaseFragment.class.getDeclaredField("fragmentStack");
        stack.setAccessible(true);
        ((Vector<?>) stack.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app as the seed member and waits for the home screen. */
    protected MainActivity startAsMember() {
        return start(MEMBER_TOKEN, "HomeFragment");
    }

    /** Starts the app with the stored token (empty: a new guest) and waits for the named screen. */
    protected MainActivity start(String token, String screen) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalbero.tvdcommerce", 0)
                .edit().putString("token", token).commit();
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), screen);
    }

    /** A new guest skips the questionnaire up to the categories and picks the first three. */
    protected void guestSkipsToThreeCategories() {
        start("", "AskGenderFragmentV2");
        for (String next : new String[] {"AskAgeFragmentV2", "AskIncomeFragment", "AskRegisterFragment", "AskCategoryV2"}) {
            click(R.id.skip_button);
            waitForScreen(next);
        }
        ViewGroup panels = (ViewGroup) view(R.id.age_main_container);
        for (int i = 0; i < 3; i++) {
            panels.getChildAt(i).performClick();
        }
    }

    protected MainActivity launch(Intent intent, String screen) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitForScreen(screen);
        return activity;
    }

    /** Lets the main looper and the clock run until the condition holds (the server answers on
     *  real threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what + "; screen " + screen() + ", dialog " + dialogMessage());
    }

    /** Holds the next reply of an endpoint back until release opens; the latch returned opens
     *  once the reply has gone out. */
    protected CountDownLatch holdNextReply(String endpoint, CountDownLatch release) {
        CountDownLatch sent = new CountDownLatch(1);
        server.editNextReply(endpoint, 200, reply -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            sent.countDown();
            return reply;
        });
        return sent;
    }

    protected void idle() {
        waitFor("idle", () -> true);
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    protected String screen() {
        Fragment f = current();
        return f == null ? "none" : f.getClass().getSimpleName();
    }

    protected void waitForScreen(String simpleName) {
        waitFor(simpleName, () -> simpleName.equals(screen()) && current().getView() != null);
    }

    protected View view(int id) {
        View v = current().getView().findViewById(id);
        assertTrue("no view " + id + " on " + screen(), v != null);
        return v;
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    protected String dialogMessage() {
        AlertDialog d = dialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Waits for an alert that holds the text, and returns it. */
    protected AlertDialog waitForDialog(String text) {
        waitFor("dialog '" + text + "'", () -> dialogMessage() != null && dialogMessage().contains(text));
        return dialog();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the showing alert. */
    protected void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    protected static String appText(String key) {
        return Application.getInstance().getText(key);
    }

    /** The texts a person sees in a view tree, one per line. */
    public static String visibleTexts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    protected static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
