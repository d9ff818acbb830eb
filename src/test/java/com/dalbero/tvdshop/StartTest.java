/*
 * Covers start-up, the questionnaire, the home screen, the drawer, the exit prompt, the deal
 * instructions and the looping pagers of MainActivity against the stub shop server. Navigation
 * uses the base class's click-and-wait helpers keyed on fragment class names. Several tests first
 * rewrite a server reply with editNextReply or hold one with holdNextReply to reach edge cases: a
 * refused preference update, missing product lists, or a tap before start-up is answered. The last
 * test reads the pagers' adapters directly to check how edge pages map. children lists a view
 * group's children in order for the drawer and home-section checks.
 */
package com.dalbero.tvdshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dalbero.tvdshop.data.ProductCategory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J1 start-up, J2 questionnaire, J3 home, J4 drawer, J41 exit, J42 deal instruction, and the
 *  looping pagers' position mapping. */
public class StartTest extends ShopTestBase {

    @Test
    public void memberStartsOnTheHomeScreenFilledFromTheServer() {
        // The only check on content is that some text became visible; the other assertion ties the
        // app's static context to Robolectric's application.
        startAsMember();
        String texts = visibleTexts(current().getView());
        assertTrue(texts, texts.length() > 0);
        assertEquals(TVDShopApplication.getAppContext(), RuntimeEnvironment.getApplication());
    }

    @Test
    public void newGuestStartsOnTheQuestionnaire() {
        // An empty token makes a new guest; start itself fails by timeout unless the first
        // questionnaire screen appears.
        start("", "AskGenderFragmentV2");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void questionnaireRowsKeepTheirMarginOnADenseScreen() {
        start("", "AskGenderFragmentV2");
        ViewGroup.MarginLayoutParams row = (ViewGroup.MarginLayoutParams) view(R.id.man_background).getLayoutParams();
        assertEquals((int) activity.getResources().getDimension(R.dimen.ask_gender_margin), row.leftMargin);
    }

    @Test
    public void refusedPreferenceUpdateKeepsTheGuestOnTheCategories() {
        guestSkipsToThreeCategories();
        // Replaces only the next UpdatePreference reply with status 17, so the app shows its
        // unhandled-error alert and stays on the categories.
        server.editNextReply("UpdatePreference", 200, r -> "{\"Status\":{\"Id\":17,\"Message\":\"Not saved\"}}");
        click(R.id.next_button);
        waitForDialog(appText("alert_error_unhandled"));
        assertEquals("AskCategoryV2", screen());
    }

    @Test
    public void guestAnswersTheQuestionnaireRegistersAndTheServerHoldsTheMember() {
        start("", "AskGenderFragmentV2");
        click(R.id.man_background);
        click(R.id.next_button);
        waitForScreen("AskAgeFragmentV2");
        click(R.id.skip_button);
        waitForScreen("AskIncomeFragment");
        click(R.id.skip_button);
        waitForScreen("AskRegisterFragment");

        // This address has no "@", so the format alert appears and the register screen stays.
        type(R.id.register_email, "new.member.example.com");
        type(R.id.register_password, "secret99");
        type(R.id.register_password_confirm, "secret99");
        type(R.id.register_first_name, "Malee");
        type(R.id.register_last_name, "Sukjai");
        ((Spinner) view(R.id.register_dob_month)).setSelection(3);
        ((Spinner) view(R.id.register_dob_year)).setSelection(31);
        click(R.id.next_button);
        waitForDialog(appText("alert_validate_email_format"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("AskRegisterFragment", screen());

        type(R.id.register_email, "new.member@example.com");
        click(R.id.next_button);
        waitForScreen("AskCategoryV2");
        ViewGroup panels = (ViewGroup) view(R.id.age_main_container);
        for (int i = 0; i < 3; i++) {
            panels.getChildAt(i).performClick();
        }
        click(R.id.next_button);
        // gender 20 + register 20 + three categories 20
        waitForDialog("คุณได้รับคะแนนสะสม 60 คะแนน");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("HomeFragment");

        // After registering, the app's own token is the key the server stored the new member
        // under.
        JsonObject customer = server.state(Application.getInstance().getToken()).getAsJsonObject("Customer");
        assertEquals("new.member@example.com", customer.get("Email").getAsString());
        assertEquals("Malee", customer.get("FirstName").getAsString());
        // Status 3 is asserted on the server and in the app's preference; a guest who skips
        // registration ends with 1, as the banner test checks.
        assertEquals(3, customer.get("Status").getAsInt());
        assertEquals(3, Application.getInstance().getPreference().getStatus());
    }

    @Test
    public void preferredCategoryWithoutAProductListStillOpensHome() {
        // The member prefers categories 1, 3 and 6; the reply holds lists for the first five only.
        server.editNextReply("LoadHomeData", 200, r -> {
            JsonObject reply = JsonParser.parseString(r).getAsJsonObject();
            JsonArray lists = reply.getAsJsonObject("Data").getAsJsonArray("ProductInCategory");
            lists.remove(6);
            lists.remove(5);
            return reply.toString();
        });
        startAsMember();
        assertTrue(visibleTexts(current().getView()).contains("Electronics"));
    }

    @Test
    public void guestHomeSectionsAndBannersOpenTheirTargets() {
        guestSkipsToThreeCategories();
        click(R.id.next_button);
        waitForDialog("คุณได้รับคะแนนสะสม 20 คะแนน");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForScreen("HomeFragment");
        assertEquals(1, Application.getInstance().getPreference().getStatus());

        // For a guest, the profile button opens MemberAccessFragment instead of the profile.
        click(R.id.btnProfile);
        waitForScreen("MemberAccessFragment");
        activity.onBackPressed();
        waitForScreen("HomeFragment");

        ViewGroup deals = (ViewGroup) view(R.id.deal_product_list_container);
        // The last deal section opens the product list titled "Deal of the Week".
        last(children(deals)).findViewById(R.id.background).performClick();
        waitForScreen("ProductListFragment");
        assertEquals("Deal of the Week", text(R.id.product_list_title));
        activity.onBackPressed();
        waitForScreen("HomeFragment");

        // DealBanners[1] carries "product=201"
        ViewGroup dealRows = (ViewGroup) view(R.id.dealbanner_product_list_container);
        ((ViewGroup) dealRows.getChildAt(0)).getChildAt(0).performClick();
        waitForScreen("ProductDetailFragment");
        assertTrue(visibleTexts(current().getView()).contains("Rice Cooker 1.8 L"));
    }

    @Test
    public void drawerRowsOpenACategoryAndTheProfile() {
        startAsMember();
        // (the drawer slides by an animation that Robolectric does not draw, so its rows are
        // clicked as they stand)
        click(R.id.side_menu_button);

        // Rows are read without waiting for the drawer animation; there is one row per product
        // category.
        List<View> rows = children((ViewGroup) activity.findViewById(R.id.side_menu_container));
        assertEquals(Application.getInstance().getProductCategories().size(), rows.size());
        assertTrue(visibleTexts(rows.get(1)).startsWith("Home & Kitchen"));
        rows.get(1).performClick();
        waitForScreen("ProductListFragment");
        assertEquals("Home & Kitchen", text(R.id.product_list_title));

        activity.onBackPressed();
        waitForScreen("HomeFragment");
        click(R.id.side_menu_button);
        // The profile row is the first child of the drawer's bottom area, the same row
        // MemberAreaTest opens.
        View profileRow = ((ViewGroup) activity.findViewById(R.id.side_menu_bottom)).getChildAt(0);
        assertTrue(visibleTexts(profileRow).contains("Profile"));
        profileRow.performClick();
        waitForScreen("ProfileFragment");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerRowWithoutABundledIconShowsTheCategorysPngIcon() throws Exception {
        startAsMember();
        ProductCategory category = Application.getInstance().getProductCategories().get(6);
        assertEquals(11, category.getId());
        int expected;
        try (InputStream in = new URL(category.getIconUrl() + "s").openStream()) {
            expected = ImageIO.read(in).getRGB(0, 0);
        }
        ImageView icon = (ImageView) children((ViewGroup) activity.findViewById(R.id.side_menu_container)).get(6)
                .findViewById(R.id.category_icon);
        // Glide loads the icon asynchronously, so the drawable is awaited.
        waitFor("icon", () -> icon.getDrawable() instanceof GlideBitmapDrawable);
        int shown = ((GlideBitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0);
        // Glide decodes to RGB 565, so each channel may be a step off.
        assertEquals(Color.red(expected), Color.red(shown), 8);
        assertEquals(Color.green(expected), Color.green(shown), 8);
        assertEquals(Color.blue(expected), Color.blue(shown), 8);
    }

    @Test
    public void profileRowTappedBeforeTheStartIsAnsweredOpensNothing() {
        // The Initialize reply is held until this latch opens, so the app stays on its splash
        // screen while the profile row is tapped.
        CountDownLatch answer = new CountDownLatch(1);
        holdNextReply("Initialize", answer);
        try {
            start(MEMBER_TOKEN, "SplashFragment");
            ((ViewGroup) activity.findViewById(R.id.side_menu_bottom)).getChildAt(0).performClick();
        } finally {
            // Released in finally so the server thread is not left waiting 20 seconds if the start
            // fails.
            answer.countDown();
        }
        // The app ends on HomeFragment rather than ProfileFragment, so the early tap had no
        // effect.
        waitForScreen("HomeFragment");
    }

    @Test
    public void backOnHomeAsksBeforeLeaving() {
        startAsMember();
        activity.onBackPressed();
        waitForDialog(appText("alert_exit_confirm"));
        // The confirming OK label sits on the negative button, and pressing it finishes the
        // activity.
        assertEquals(appText("alert_button_ok"), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dealBannerTouchWithoutADealOpensTheInstructions() {
        startAsMember();
        // Passing null for both arguments takes the no-deal path, which loads the instruction page
        // with the member's token.
        activity.onDealBannerTouch(null, null);
        waitForScreen("DealInstructionFragment");
        WebView web = (WebView) view(R.id.instruction_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/Web/Instruction.aspx?os=2&token=" + MEMBER_TOKEN));
    }

    /** The looping pagers have one extra page at each end: page 0 shows the last item and page
     *  size + 1 the first. */
    @Test
    @SuppressWarnings("unchecked")
    public void loopingPagersMapTheirEdgePagesToTheOppositeEnds() {
        startAsMember();
        // the member prefers categories 1, 3 and 6
        FragmentStatePagerAdapter categories =
                (FragmentStatePagerAdapter) ((ViewPager) view(R.id.cate_pager)).getAdapter();
        // Three preferred categories plus one edge page at each end gives 5 pages.
        assertEquals(5, categories.getCount());
        List<String> names = new ArrayList<>();
        for (int page = 0; page < categories.getCount(); page++) {
            Bundle args = categories.getItem(page).getArguments();
            ArrayList<ProductCategory> all = (ArrayList<ProductCategory>) args.getSerializable("cates");
            ArrayList<Integer> preferred = (ArrayList<Integer>) args.getSerializable("catesIndex");
            // pageInt indexes the preferred list, and that one-based category id minus one indexes
            // the full category list. The real order is Electronics, Beauty, Food, so page 0
            // repeats Food and page 4 repeats Electronics.
            names.add(all.get(preferred.get(args.getInt("pageInt")) - 1).getName());
        }
        assertEquals(Arrays.asList("Food", "Electronics", "Beauty", "Food", "Electronics"), names);

        click(R.id.first_item_image);
        waitForScreen("ProductDetailFragment");
        FragmentStatePagerAdapter images =
                (FragmentStatePagerAdapter) ((ViewPager) view(R.id.product_image_pager)).getAdapter();
        // Two product images plus two edge pages gives 4 pages.
        assertEquals(4, images.getCount());
        List<String> shown = new ArrayList<>();
        for (int page = 0; page < images.getCount(); page++) {
            String url = images.getItem(page).getArguments().getString("resId");
            // The suffix after the last underscore names each image. Page 0 shows _2, pages 1 and
            // 2 show _1 and _2, and page 3 shows _1.
            shown.add(url.substring(url.lastIndexOf('_')));
        }
        assertEquals(Arrays.asList("_2.png", "_1.png", "_2.png", "_1.png"), shown);
    }

    private static List<View> children(ViewGroup group) {
        List<View> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            list.add(group.getChildAt(i));
        }
        return list;
    }
}
