/*
 * Drives the app against the base class's test server through its screens and dialogs. Private
 * helpers bring the app to a starting point: a guest at home, a guest on the login form, or a
 * member on personal info. Tests check what the app shows, the server's record for a token read
 * through server.state, and the token the app stored. Some replies are held or edited by name to
 * test answers that arrive after the user has left a screen.
 */
package com.dalbero.tvdshop;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalbero.library.validations.InputFilterManager;
import com.facebook.AccessToken;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Member access, login, logout, Facebook, profile and password jobs (J19 to J30). */
public class AccountTest extends ShopTestBase {

    /**
     * Clears any Facebook token a test set, so the next test does not start with a Facebook user
     * already signed in.
     */
    @After
    public void signOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** A new guest skips the questionnaire up to the categories, picks three, and lands home. */
    private void guestAtHome() {
        // The next button on the categories step opens a reward dialog, and confirming it leads to
        // the home screen.
        guestSkipsToThreeCategories();
        click(R.id.next_button);
        waitForDialog("คุณได้รับคะแนนสะสม");
        press(BUTTON_POSITIVE);
        waitForScreen("HomeFragment");
    }

    /**
     * Reaches the login form through the profile button, which a guest sees as the member access
     * screen.
     */
    private void guestOnLoginScreen() {
        guestAtHome();
        click(R.id.btnProfile);
        waitForScreen("MemberAccessFragment");
        click(R.id.login_button);
        waitForScreen("LoginSecondFragment");
    }

    /**
     * startAsMember begins with a signed-in member, whose profile button opens the profile screen
     * instead.
     */
    private void memberOnPersonalInfo() {
        startAsMember();
        click(R.id.btnProfile);
        waitForScreen("ProfileFragment");
        click(R.id.personal_info);
        waitForScreen("PersonalInfoFragment");
    }

    private static String storedToken() {
        // Reads the "token" entry of the preferences file the app writes (mode 0 is private), or
        // "" when none was stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.dalbero.tvdcommerce", 0).getString("token", "");
    }

    private JsonObject customer(String token) {
        // The server's record of the customer behind the token. Tests read Email, Status,
        // FacebookBind and other fields from it.
        return server.state(token).getAsJsonObject("Customer");
    }

    /**
     * Clicks the category tile at this child index of category_container, in layout order.
     */
    private void tapCategoryTile(int index) {
        ((ViewGroup) view(R.id.category_container)).getChildAt(index).performClick();
    }

    @Test
    public void guestProfileOffersLoginAndTheQuestionnaire() {
        guestAtHome();
        click(R.id.btnProfile);
        waitForScreen("MemberAccessFragment");
        // A guest sees both a login entry and a register entry, and register starts the
        // questionnaire at its first step.
        assertEquals(appText("login_text"), text(R.id.login_button));
        assertEquals(appText("register_text"), text(R.id.register_button));
        click(R.id.login_button);
        waitForScreen("LoginSecondFragment");
        activity.onBackPressed();
        waitForScreen("MemberAccessFragment");
        click(R.id.register_button);
        waitForScreen("AskGenderFragmentV2");
    }

    @Test
    public void guestLogsInWithEmailAfterAWrongPassword() {
        guestOnLoginScreen();
        // Taken before login so the test can show that logging in replaced the guest token.
        String guestToken = storedToken();
        type(R.id.email, MEMBER_EMAIL);
        type(R.id.password, "wrong-password");
        click(R.id.login_button);
        waitForDialog(appText("alert_login_failed"));
        press(BUTTON_POSITIVE);
        // A wrong password leaves the user on the login form.
        assertEquals("LoginSecondFragment", screen());

        type(R.id.password, MEMBER_PASSWORD);
        click(R.id.login_button);
        waitForScreen("MemberAccessFragment");
        String token = storedToken();
        // The new token differs from the guest's, matches the app's, and belongs to the member on
        // the server. The app's status becomes 3, the value these tests use for a member.
        assertNotEquals(guestToken, token);
        assertEquals(token, Application.getInstance().getToken());
        assertEquals(MEMBER_EMAIL, customer(token).get("Email").getAsString());
        assertEquals(3, Application.getInstance().getPreference().getStatus());
    }

    /** The guest opens the forgot-password panel over the login form. */
    private View forgotPasswordPanel() {
        guestOnLoginScreen();
        click(R.id.forgot_password_button);
        ViewGroup front = (ViewGroup) view(R.id.front_view);
        // The panel is taken to be the last child added to front_view.
        return front.getChildAt(front.getChildCount() - 1);
    }

    @Test
    public void forgotPasswordSendsTheEmailAndShowsTheServersMessage() {
        View panel = forgotPasswordPanel();
        View submit = panel.findViewById(R.id.summit_button);
        // The submit button stays disabled until an email is typed.
        assertFalse(submit.isEnabled());
        ((EditText) panel.findViewById(R.id.email)).setText(MEMBER_EMAIL);
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitForDialog("A link to set a new password has been sent to " + MEMBER_EMAIL);
        // Once the reply has been shown, the panel is detached from its parent.
        assertEquals(null, panel.getParent());
    }

    @Test
    public void forgotPasswordPanelClosedBeforeTheReplyStaysClosed() {
        View panel = forgotPasswordPanel();
        ((EditText) panel.findViewById(R.id.email)).setText(MEMBER_EMAIL);
        panel.findViewById(R.id.summit_button).performClick();
        // Closed while the request is under way. The reply's message still appears and the panel
        // is not attached again.
        panel.findViewById(R.id.close_button).performClick();
        waitForDialog("A link to set a new password has been sent to " + MEMBER_EMAIL);
        assertEquals(null, panel.getParent());
    }

    @Test
    public void facebookLoginAnsweredAfterLeavingTheLoginScreenStillMakesAMember() {
        guestOnLoginScreen();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-guest-token"));
        view(R.id.fb_login_button).performClick();
        // Back is pressed right after the click, so the Facebook reply arrives after the login
        // screen is gone. waitFor polls until the member status appears.
        activity.onBackPressed();
        waitFor("member session", () -> Application.getInstance().getPreference().getStatus() == 3);
        assertEquals("MemberAccessFragment", screen());
    }

    @Test
    public void facebookLoginMakesTheGuestAMember() {
        guestOnLoginScreen();
        String token = storedToken();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-guest-token"));
        click(R.id.fb_login_button);
        waitForScreen("MemberAccessFragment");
        // The server record behind the guest's token becomes a member with status 3, bound to
        // Facebook.
        assertEquals(3, customer(token).get("Status").getAsInt());
        assertTrue(customer(token).get("FacebookBind").getAsBoolean());
        assertEquals(3, Application.getInstance().getPreference().getStatus());
    }

    @Test
    public void facebookBindingAnsweredAfterLeavingPersonalInfoKeepsTheProfile() {
        memberOnPersonalInfo();
        // The back latch holds the UpdateFacebook reply until the test releases it. The edited
        // Initialize reply passes through unchanged but opens the initialized latch, so the test
        // knows when that reply has come.
        CountDownLatch back = new CountDownLatch(1);
        CountDownLatch initialized = new CountDownLatch(1);
        holdNextReply("UpdateFacebook", back);
        server.editNextReply("Initialize", 200, reply -> {
            initialized.countDown();
            return reply;
        });
        AccessToken.setCurrentAccessToken(new AccessToken("fb-member-token"));
        click(R.id.fb_login_button);
        // Leaves personal info before the binding reply is released.
        activity.onBackPressed();
        waitForScreen("ProfileFragment");
        back.countDown();
        waitFor("the initialize", () -> initialized.getCount() == 0);
        // Waits one more second after the Initialize reply, so a late dialog or screen change
        // would have time to show before the assertions.
        long until = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > until);
        assertEquals(null, dialogMessage());
        assertEquals("ProfileFragment", screen());
        assertTrue(customer(MEMBER_TOKEN).get("FacebookBind").getAsBoolean());
    }

    @Test
    public void facebookBindingFromPersonalInfoHidesTheButton() {
        memberOnPersonalInfo();
        // The bind button shows while the member is unbound and is gone once the server records
        // the binding.
        assertEquals(View.VISIBLE, view(R.id.fb_login_button).getVisibility());
        AccessToken.setCurrentAccessToken(new AccessToken("fb-member-token"));
        click(R.id.fb_login_button);
        waitForScreen("ProfileFragment");
        assertTrue(customer(MEMBER_TOKEN).get("FacebookBind").getAsBoolean());
        click(R.id.personal_info);
        waitForScreen("PersonalInfoFragment");
        assertEquals(View.GONE, view(R.id.fb_login_button).getVisibility());
    }

    @Test
    public void logoutStartsAFreshGuestSessionOnTheQuestionnaire() {
        startAsMember();
        click(R.id.btnProfile);
        waitForScreen("ProfileFragment");
        // Logout leads to the login form. Its new-account button asks for confirmation, then
        // starts a guest session with a new token and status 1, back on the first questionnaire
        // step.
        click(R.id.logout);
        waitForScreen("LoginSecondFragment");
        click(R.id.new_account_button);
        waitForDialog(appText("alert_logout_confirm"));
        press(BUTTON_POSITIVE);
        waitForScreen("AskGenderFragmentV2");
        String token = storedToken();
        assertNotEquals(MEMBER_TOKEN, token);
        assertEquals(1, customer(token).get("Status").getAsInt());
        assertEquals(1, Application.getInstance().getPreference().getStatus());
    }

    @Test
    public void personalInfoShowsTheMemberFromTheServer() {
        memberOnPersonalInfo();
        // Each field shows the member record held by the test server.
        assertEquals("Somchai", text(R.id.personal_info_first_name));
        assertEquals("Jaidee", text(R.id.personal_info_last_name));
        assertEquals("0812345678", text(R.id.personal_info_phone));
        assertEquals(MEMBER_EMAIL, text(R.id.personal_info_email));
    }

    @Test
    public void profileEditRefusesABadEmailThenSaves() {
        memberOnPersonalInfo();
        click(R.id.change_personal_info);
        waitForScreen("PersonalEditInfoFragment");
        // An email without "@" is refused with the format alert. The save succeeds once valid
        // values are typed.
        type(R.id.edit_email, "somchai.example.com");
        click(R.id.edit_save);
        waitForDialog(appText("alert_validate_email_format"));
        press(BUTTON_POSITIVE);

        type(R.id.edit_email, "somchai@example.com");
        type(R.id.edit_first_name, "Somsak");
        type(R.id.edit_phone, "0899999999");
        click(R.id.edit_save);
        waitForDialog(appText("alert_update_profile_success"));
        // The server's record is read while the success dialog is still open.
        JsonObject held = customer(MEMBER_TOKEN);
        assertEquals("somchai@example.com", held.get("Email").getAsString());
        assertEquals("Somsak", held.get("FirstName").getAsString());
        assertEquals("0899999999", held.get("PhoneNumber").getAsString());
        press(BUTTON_POSITIVE);
        waitForScreen("PersonalInfoFragment");
        assertEquals("Somsak", text(R.id.personal_info_first_name));
    }

    @Test
    public void profileEditKeepsThePictureAndTheFamilyCount() {
        // Every home screen reply carries a picture.
        String picture = "https://127.0.0.1:" + server.port() + "/img/me.png";
        // The single operator registers itself again for the next LoadHomeData each time it runs,
        // and swaps the empty ProfilePicture for the picture URL. The list lets the lambda reach
        // itself.
        List<UnaryOperator<String>> withPicture = new ArrayList<>();
        withPicture.add(r -> {
            server.editNextReply("LoadHomeData", 200, withPicture.get(0));
            return r.replace("\"ProfilePicture\":\"\"", "\"ProfilePicture\":\"" + picture + "\"");
        });
        server.editNextReply("LoadHomeData", 200, withPicture.get(0));
        memberOnPersonalInfo();
        assertEquals(picture, Application.getInstance().getPreference().getPicture());
        click(R.id.change_personal_info);
        waitForScreen("PersonalEditInfoFragment");
        type(R.id.edit_first_name, "Somsak");
        click(R.id.edit_save);
        waitForDialog(appText("alert_update_profile_success"));
        press(BUTTON_POSITIVE);
        waitForScreen("PersonalInfoFragment");
        // Saving the profile leaves the picture and the family count of 3 as they were.
        assertEquals(picture, Application.getInstance().getPreference().getPicture());
        assertEquals(3, Application.getInstance().getPreference().getFamilyMember());
    }

    @Test
    public void categoriesEditNeedsThreeThenSaves() {
        memberOnPersonalInfo();
        click(R.id.change_personal_category);
        waitForScreen("PersonalEditCategoryFragmentV2");
        // With one tap the count alert appears. After a second tile the save goes through, and the
        // server holds categories 2, 3 and 6.
        tapCategoryTile(0);
        click(R.id.personal_category_save);
        waitForDialog(appText("alert_validate_category_count"));
        press(BUTTON_POSITIVE);

        tapCategoryTile(1);
        click(R.id.personal_category_save);
        waitForDialog(appText("alert_update_profile_success"));
        assertEquals("[2,3,6]", server.state(MEMBER_TOKEN).get("Categories").toString());
        press(BUTTON_POSITIVE);
        waitForScreen("PersonalInfoFragment");
    }

    @Test
    public void changePasswordRefusesAMismatchThenTheNewPasswordLogsIn() {
        memberOnPersonalInfo();
        click(R.id.change_password);
        waitForScreen("ChangePasswordFragment");
        type(R.id.password_old, MEMBER_PASSWORD);
        type(R.id.password_new, "newpass99");
        // The new password and its confirmation differ, so the mismatch alert appears.
        type(R.id.password_new_confirm, "newpass98");
        click(R.id.save_button);
        waitForDialog("รหัสผ่านใหม่ไม่ตรงกัน");
        press(BUTTON_POSITIVE);

        type(R.id.password_new_confirm, "newpass99");
        click(R.id.save_button);
        waitForDialog("Your password has been changed");
        press(BUTTON_POSITIVE);
        waitForScreen("PersonalInfoFragment");

        // Logs out and back in with the new password. This login returns to the profile screen
        // with a fresh token for the same email.
        activity.onBackPressed();
        waitForScreen("ProfileFragment");
        click(R.id.logout);
        waitForScreen("LoginSecondFragment");
        type(R.id.email, MEMBER_EMAIL);
        type(R.id.password, "newpass99");
        click(R.id.login_button);
        waitForScreen("ProfileFragment");
        assertNotEquals(MEMBER_TOKEN, storedToken());
        assertEquals(MEMBER_EMAIL, customer(storedToken()).get("Email").getAsString());
    }

    @Test
    public void inputFilterCodesForEmailNamesAndPassword() {
        // 101 'a' characters, made by filling a char array of NULs and replacing them.
        String tooLong = new String(new char[101]).replace('\0', 'a');
        // By these cases, 81 is the too-short code, 82 too long, 83 bad format, and 0 valid.
        assertEquals(81, InputFilterManager.validateEmail(""));
        assertEquals(81, InputFilterManager.validateEmail("a@b."));
        assertEquals(82, InputFilterManager.validateEmail(tooLong + "@example.com"));
        assertEquals(83, InputFilterManager.validateEmail("member.example.com"));
        assertEquals(0, InputFilterManager.validateEmail("a@b.c"));
        assertEquals(0, InputFilterManager.validateEmail(MEMBER_EMAIL));

        // A null name counts as too short, 51 characters as too long, and digits as a bad format.
        // Thai letters pass, and so do an apostrophe and a hyphen in a last name.
        assertEquals(81, InputFilterManager.validateFirstName(null));
        assertEquals(82, InputFilterManager.validateFirstName(tooLong.substring(0, 51)));
        assertEquals(83, InputFilterManager.validateFirstName("R2D2"));
        assertEquals(0, InputFilterManager.validateFirstName("สมศักดิ์"));
        assertEquals(81, InputFilterManager.validateLastName(""));
        assertEquals(83, InputFilterManager.validateLastName("Jaidee!"));
        assertEquals(0, InputFilterManager.validateLastName("O'Brien-Smith"));

        // Four characters are too short and 21 too long. A space or Thai letters make a bad
        // format.
        assertEquals(81, InputFilterManager.validatePassword("1234"));
        assertEquals(82, InputFilterManager.validatePassword(tooLong.substring(0, 21)));
        assertEquals(83, InputFilterManager.validatePassword("pass word"));
        assertEquals(83, InputFilterManager.validatePassword("รหัสผ่าน1"));
        assertEquals(0, InputFilterManager.validatePassword(MEMBER_PASSWORD));
    }
}
