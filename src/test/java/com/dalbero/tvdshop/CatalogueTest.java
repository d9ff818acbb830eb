/*
 * Exercises the shop's browsing screens under Robolectric against the shop server. Each test
 * starts as a member and moves by clicking views found by id or by a row's text. It waits for the
 * named fragment, then checks visible texts, view states and the member's server state (Cart,
 * Wish). openProduct builds on search, and rowWith polls find until a matching child is laid out.
 * Some tests rebuild ProductDetailFragment from a product with altered promotions or options to
 * test its selection rules. Others hold back a server reply with latches to test navigation races.
 */
package com.dalbero.tvdshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.ProductOption;
import com.dalbero.tvdshop.data.PromotionOption;
import com.dalbero.tvdshop.fragments.ProductDetailFragment;
import com.dalbero.tvdshop.fragments.TVDFragment;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Category browsing, search, the product list and detail, the cart buttons and the wish list. */
public class CatalogueTest extends ShopTestBase {

    @Test
    public void categoryGridOpensTheCategoryProducts() {
        startAsMember();
        // The click goes to the tile's background child, which is what opens the category chooser.
        view(R.id.all_products).findViewById(R.id.background).performClick();
        waitForScreen("ChooseCategoryFragment");
        rowWith((ViewGroup) view(R.id.main_view), R.id.category_text, "Beauty").performClick();
        waitForScreen("ProductListFragment");
        assertEquals("Beauty", text(R.id.product_list_title));
        String shown = gridTexts();
        // Both lipsticks must appear and the TV must not, which shows the list is filtered to the
        // category.
        assertTrue(shown, shown.contains("Lipstick Red") && shown.contains("Lipstick Pink") && !shown.contains("LED TV"));
    }

    @Test
    public void keywordSearchShowsTheMatchingProducts() {
        startAsMember();
        search("lipstick");
        assertEquals("lipstick", text(R.id.product_list_title));
        String shown = gridTexts();
        assertTrue(shown, shown.contains("Lipstick Red") && shown.contains("Lipstick Pink") && !shown.contains("Rice"));
    }

    @Test
    public void searchWithNothingFoundShowsTheNotFoundPanel() {
        startAsMember();
        search("no such thing");
        // With no match the grid is GONE and the not-found panel takes its place.
        assertEquals(View.VISIBLE, view(R.id.search_not_found_panel).getVisibility());
        assertEquals(View.GONE, view(R.id.product_grid).getVisibility());
    }

    @Test
    public void childAndMomPanelSearchesByGenderAndAge() {
        startAsMember();
        click(R.id.side_menu_button);
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.side_menu_container);
        rowWith(menu, R.id.category_name, "Mom & Child").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.child_mom_panel).getVisibility());
        // The woman gender and the second age range narrow the search. Only a Clothes section
        // should remain, and no diaper, block or bottle items.
        activity.findViewById(R.id.gender_woman).performClick();
        activity.findViewById(R.id.search_range2).performClick();
        activity.findViewById(R.id.special_search).performClick();
        waitForScreen("ProductGroupListFragment");
        ViewGroup grid = (ViewGroup) view(R.id.product_group_list);
        View dress = rowWith(grid, R.id.product_name, "Girl's Summer Dress");
        StringBuilder headers = new StringBuilder();
        // Every cell has a header view, so only shown headers count. Their names are read from the
        // R.integer.text_key tag rather than from their text.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View header = grid.getChildAt(i).findViewById(R.id.category_header_left);
            if (header.isShown()) {
                headers.append(header.getTag(R.integer.text_key)).append('\n');
            }
        }
        assertEquals("Clothes\n", headers.toString());
        String shown = visibleTexts(grid);
        assertFalse(shown, shown.contains("Diapers") || shown.contains("Wooden Blocks") || shown.contains("Baby Bottle"));
        dress.performClick();
        waitForScreen("ProductDetailFragment");
        assertEquals("Girl's Summer Dress", text(R.id.product_name));
    }

    @Test
    public void groupedGridRecyclesATappedCellAndBlanksItsFillers() {
        startAsMember();
        click(R.id.side_menu_button);
        rowWith((ViewGroup) activity.findViewById(R.id.side_menu_container), R.id.category_name, "Mom & Child").performClick();
        activity.findViewById(R.id.special_search).performClick();
        waitForScreen("ProductGroupListFragment");
        GridView grid = (GridView) view(R.id.product_group_list);
        // Taps a cell, then scrolls six steps of 200 px down and six back up while the detail
        // loads. Any shown product panel with an empty name is a filler cell and must not show a
        // discount or special label left over from a recycled product cell.
        rowWith(grid, R.id.product_name, "Baby Bottle Set").performClick();
        for (int i = 0; i < 12; i++) {
            grid.scrollListBy(i < 6 ? 200 : -200);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View cell = grid.getChildAt(j);
                if (cell.findViewById(R.id.product_panel).isShown() && text(cell, R.id.product_name).isEmpty()) {
                    assertFalse(cell.findViewById(R.id.product_discount_panel).isShown());
                    assertFalse(cell.findViewById(R.id.product_special_label).isShown());
                }
            }
        }
        waitForScreen("ProductDetailFragment");
        assertEquals("Baby Bottle Set", text(R.id.product_name));
    }

    @Test
    public void dealListCountsDownAndItsTutorialStaysAwayOnceConfirmed() {
        startAsMember();
        click(R.id.sub_banner_deal_container);
        waitForScreen("ProductListFragment");
        assertEquals("Deal of the Week", text(R.id.product_list_title));
        View deal = rowWith((ViewGroup) view(R.id.product_grid), R.id.product_name, "Rice Cooker 1.8 L");
        // The countdown fills in after the list shows, so the test waits for the hours text. It
        // must then read 1 day and 23 hours.
        waitFor("countdown", () -> ((TextView) deal.findViewById(R.id.deal_hours)).getText().length() > 0);
        assertEquals("1", ((TextView) deal.findViewById(R.id.deal_days)).getText().toString());
        assertEquals("23", ((TextView) deal.findViewById(R.id.deal_hours)).getText().toString());
        // The tutorial popup is framePopUp's first child. Ticking the checkbox and closing hides
        // it and stores confirmTutorial as true, so after returning from the detail the container
        // is empty.
        View popUp = ((ViewGroup) view(R.id.framePopUp)).getChildAt(0);
        assertEquals(View.VISIBLE, popUp.getVisibility());
        click(R.id.checkBoxTutorial);
        click(R.id.btnCloseTutorial2);
        assertEquals(View.INVISIBLE, popUp.getVisibility());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.dalbero.tvdcommerce", 0)
                .getBoolean("confirmTutorial", false));
        deal.performClick();
        waitForScreen("ProductDetailFragment");
        assertEquals("Rice Cooker 1.8 L", text(R.id.product_name));
        activity.onBackPressed();
        waitForScreen("ProductListFragment");
        assertEquals(0, ((ViewGroup) view(R.id.framePopUp)).getChildCount());
    }

    @Test
    public void detailShowsThePromotionPriceAndAnotherOptionLoadsThatProduct() {
        startAsMember();
        openProduct("LED TV", "LED TV 32 inch");
        Spinner promotions = (Spinner) view(R.id.promotion_spinner);
        // The 32 inch TV's selected promotion takes 500 off 5990, giving 5490. 500 of 5990 is
        // 8.3%, shown as 8%.
        assertEquals("Save 500 THB", promotions.getSelectedItem());
        assertEquals(Application.toMoneyText(5490), text(R.id.product_total_price_dc));
        assertEquals(Application.toMoneyText(5990), text(R.id.product_display_price_dc));
        assertEquals("ประหยัดถึง 8% (" + Application.toMoneyText(500) + ")", text(R.id.product_price_percentage_dc));
        Spinner options = (Spinner) view(R.id.product_option_1);
        assertEquals("32 inch", options.getSelectedItem());
        // Choosing the second option loads the 40 inch product. It has no promotion, so the
        // spinner is gone and the plain total of 8990 shows instead.
        options.setSelection(1);
        waitFor("the 40 inch TV", () -> current().getView() != null && "LED TV 40 inch".equals(text(R.id.product_name)));
        assertEquals(View.GONE, view(R.id.promotion_spinner).getVisibility());
        assertEquals(Application.toMoneyText(8990), text(R.id.product_total_price));
        assertEquals(View.VISIBLE, view(R.id.product_total_price).getVisibility());
    }

    @Test
    public void addToCartAlertsAndCountsThenBuyNowOpensTheCart() {
        startAsMember();
        openProduct("lipstick", "Lipstick Red");
        click(R.id.add_cart_button);
        waitForDialog(appText("alert_add_cart"));
        // The negative button closes the alert and stays on the detail. The badge shows 1, and the
        // server cart line holds product 301 with promotion 2.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", text(R.id.cart_count));
        JsonArray cart = server.state(MEMBER_TOKEN).getAsJsonArray("Cart");
        assertEquals(1, cart.size());
        assertEquals(301, cart.get(0).getAsJsonObject().get("ProductId").getAsInt());
        assertEquals(2, cart.get(0).getAsJsonObject().get("Promotion").getAsInt());
        click(R.id.buy_now_button);
        waitForScreen("CartFragment");
        // Buy now on the same product raises the first line's Amount to 2.
        assertEquals(2, server.state(MEMBER_TOKEN).getAsJsonArray("Cart").get(0).getAsJsonObject().get("Amount").getAsInt());
    }

    @Test
    public void soldOutButtonsDoNothing() {
        startAsMember();
        openProduct("frying", "Frying Pan 28 cm");
        assertEquals("สินค้าหมด", text(R.id.out_of_stock));
        click(R.id.add_cart_button);
        click(R.id.buy_now_button);
        // Nothing should happen, so the test waits a second of wall time before checking that
        // there is no dialog, the screen is unchanged and the cart is empty.
        long until = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > until);
        assertNull(dialogMessage());
        assertEquals("ProductDetailFragment", screen());
        assertEquals(0, server.state(MEMBER_TOKEN).getAsJsonArray("Cart").size());
    }

    @Test
    public void wishIconAddsAndTheWishListRemovesAfterConfirmation() {
        startAsMember();
        openProduct("vitamin", "Vitamin C 1000 mg");
        click(R.id.wish_list_button);
        waitFor("the wish on the server", () -> server.state(MEMBER_TOKEN).getAsJsonArray("Wish").size() == 1);
        // The server stores a wish as a bare product id, here 401.
        assertEquals(401, server.state(MEMBER_TOKEN).getAsJsonArray("Wish").get(0).getAsInt());
        click(R.id.main_logo);
        waitForScreen("HomeFragment");
        click(R.id.btnProfile);
        waitForScreen("ProfileFragment");
        click(R.id.wish_list_info);
        waitForScreen("WishListFragment");
        idle();
        View row = rowWith((ViewGroup) view(R.id.wish_list_lv), R.id.cart_item_name, "Vitamin C 1000 mg");
        row.findViewById(R.id.cart_item_remove).performClick();
        waitForDialog(appText("alert_wishlist_remove"));
        // The negative answer keeps the wish. The positive answer below removes it on the server,
        // and then the list empties.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, server.state(MEMBER_TOKEN).getAsJsonArray("Wish").size());
        row.findViewById(R.id.cart_item_remove).performClick();
        waitForDialog(appText("alert_wishlist_remove"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the removal", () -> server.state(MEMBER_TOKEN).getAsJsonArray("Wish").size() == 0);
        waitFor("the empty list", () -> ((ViewGroup) view(R.id.wish_list_lv)).getChildCount() == 0);
    }

    /** ProductDetailFragment's promotion rules: only promotions for one item and one period, the
     *  best per key (a wider key wins, then the higher priority), and the D/M/P price. */
    @Test
    public void promotionSpinnerKeepsTheBestPerKeyAndPricesEachType() {
        // Trace: id 7 (amount 2) and id 8 (subscription 3) drop out. Ids 1 and 2 share key 1, so
        // the higher priority wins and id 2 (M300) stays. Ids 3, 4 and 5 (keys 2, 6 and 4)
        // collapse to id 4 (P15), whose key 6 is the widest, even though id 5 has priority 5. Id 6
        // (D100) stands alone on key 8.
        startAsMember();
        openProduct("LED TV", "LED TV 32 inch");
        Product product = (Product) current().getArguments().getSerializable("product");
        ArrayList<PromotionOption> list = new ArrayList<>();
        list.add(promotion(1, "D", 500, 1, 1, 1, 1));
        list.add(promotion(2, "M", 300, 1, 2, 1, 1));
        list.add(promotion(3, "P", 10, 2, 1, 1, 1));
        list.add(promotion(4, "P", 15, 6, 1, 1, 1));
        list.add(promotion(5, "P", 50, 4, 5, 1, 1));
        list.add(promotion(6, "D", 100, 8, 1, 1, 1));
        list.add(promotion(7, "D", 900, 16, 1, 2, 1));
        list.add(promotion(8, "D", 900, 32, 1, 1, 3));
        product.setPromotionOptions(list);
        // The old fragment is kept so the wait can tell when the replacement is current and has a
        // view.
        Object shown = current();
        ((TVDFragment) shown).replaceFragment(ProductDetailFragment.newInstance(product), R.id.home_container, false);
        waitFor("the new detail", () -> current() != shown && current().getView() != null);
        Spinner spinner = (Spinner) view(R.id.promotion_spinner);
        assertEquals(3, spinner.getCount());
        String[] kept = {"M300", "P15", "D100"};
        // The savings are worked from 5990. M300 saves 300, which is 5.0%. P15 saves 15% of 5990 =
        // 898.5, shown as 899. D100 saves 100, which is 1.67%, shown as 2%. Percentages are
        // rounded to the nearest whole number.
        int[] saved = {300, 899, 100};
        int[] percent = {5, 15, 2};
        for (int i = 0; i < 3; i++) {
            assertEquals(kept[i], spinner.getItemAtPosition(i));
            spinner.setSelection(i);
            idle();
            assertEquals(Application.toMoneyText(5990 - saved[i]), text(R.id.product_total_price_dc));
            assertEquals("ประหยัดถึง " + percent[i] + "% (" + Application.toMoneyText(saved[i]) + ")",
                    text(R.id.product_price_percentage_dc));
        }
    }

    @Test
    public void anotherOptionGroupLoadsItsFirstChoice() {
        startAsMember();
        openProduct("LED TV", "LED TV 40 inch");
        Product product = (Product) current().getArguments().getSerializable("product");
        // Two option groups: a group has product id 0 and holds its choices. The TV group contains
        // 102, the product now shown.
        product.setOptions(new ArrayList<>(Arrays.asList(
                option("TV", 0, option("32 inch", 101), option("40 inch", 102)),
                option("Other", 0, option("Speaker", 103), option("Lipstick", 301)))));
        Object shown = current();
        ((TVDFragment) shown).replaceFragment(ProductDetailFragment.newInstance(product), R.id.home_container, false);
        waitFor("the new detail", () -> current() != shown && current().getView() != null);
        Spinner sub = (Spinner) view(R.id.product_option_2);
        // The second spinner lists the chosen group's choices and settles on 40 inch for this
        // product. Choosing group 1 (Other) loads its first choice, product 103.
        waitFor("the sub-options", () -> "40 inch".equals(sub.getSelectedItem()));
        ((Spinner) view(R.id.product_option_1)).setSelection(1);
        waitFor("the speaker", () -> current().getView() != null && "Bluetooth Speaker".equals(text(R.id.product_name)));
    }

    @Test
    public void theDescriptionIsShownAgainAfterLeavingTheAppBriefly() {
        startAsMember();
        openProduct("LED TV", "LED TV 32 inch");
        ShadowWebView description = shadowOf((WebView) view(R.id.web_detail));
        ShadowWebView.LoadData loaded = description.getLastLoadData();
        // Stopping the activity loads about:blank into the description.
        controller.pause().stop();
        assertEquals("about:blank", description.getLastLoadedUrl());
        controller.restart().start().resume();
        idle();
        // Restarting loads the same HTML again as a new load: a different LoadData object with
        // equal data.
        assertNotSame(loaded, description.getLastLoadData());
        assertEquals(loaded.data, description.getLastLoadData().data);
    }

    @Test
    public void leavingTheListBeforeTheProductArrivesStaysWhereTheUserWent() {
        startAsMember();
        search("lipstick");
        leaveBeforeTheProductArrives(() -> rowWith((ViewGroup) view(R.id.product_grid), R.id.product_name, "Lipstick Red").performClick());
    }

    @Test
    public void leavingTheChildAndMomListBeforeTheProductArrivesStaysWhereTheUserWent() {
        startAsMember();
        click(R.id.side_menu_button);
        rowWith((ViewGroup) activity.findViewById(R.id.side_menu_container), R.id.category_name, "Mom & Child").performClick();
        activity.findViewById(R.id.gender_woman).performClick();
        activity.findViewById(R.id.search_range2).performClick();
        activity.findViewById(R.id.special_search).performClick();
        waitForScreen("ProductGroupListFragment");
        leaveBeforeTheProductArrives(() -> rowWith((ViewGroup) view(R.id.product_group_list), R.id.product_name, "Girl's Summer Dress").performClick());
    }

    /** Taps a product while the server holds its reply back, goes back home, then lets the reply go. */
    private void leaveBeforeTheProductArrives(Runnable tap) {
        // back holds the next ProductDetail reply until the test is home again, and sent reaches
        // zero once that reply has gone out.
        CountDownLatch back = new CountDownLatch(1);
        CountDownLatch sent = holdNextReply("ProductDetail", back);
        tap.run();
        activity.onBackPressed();
        waitForScreen("HomeFragment");
        back.countDown();
        waitFor("the reply", () -> sent.getCount() == 0);
        // A second of wall time after the late reply lets any stray handling run. The app must
        // show no dialog and must not move to the detail.
        long until = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > until);
        assertNull(dialogMessage());
        assertEquals("HomeFragment", screen());
    }

    /**
     * Builds an option node. Groups pass product id 0 and list their choices as nested options.
     */
    private static ProductOption option(String text, int productId, ProductOption... options) {
        ProductOption o = new ProductOption();
        o.setText(text);
        o.setProductId(productId);
        o.setOptions(new ArrayList<>(Arrays.asList(options)));
        return o;
    }

    private static PromotionOption promotion(int id, String type, int discount, int key, int priority, int amount, int subscription) {
        PromotionOption p = new PromotionOption();
        p.setId(id);
        p.setDiscountType(type);
        p.setDiscount(discount);
        p.setKey(key);
        p.setPriority(priority);
        p.setAmount(amount);
        p.setSubscription(subscription);
        // The text is the type followed by the discount; promotion(2, "M", 300, …) shows as
        // "M300", which the spinner test matches.
        p.setText(type + discount);
        return p;
    }

    @Test
    public void colourOptionsShowTheirColours() {
        startAsMember();
        openProduct("lipstick", "Lipstick Red");
        Spinner colours = (Spinner) view(R.id.product_option_1);
        // The spinner's selected view exists only after layout. Its swatch's top-left pixel must
        // be exactly the option's opaque ARGB colour.
        waitFor("the swatch", () -> colours.getSelectedView() != null);
        ImageView swatch = (ImageView) colours.getSelectedView().findViewById(R.id.color);
        assertEquals(0xFFC62828, ((BitmapDrawable) swatch.getDrawable()).getBitmap().getPixel(0, 0));
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private void search(String keyword) {
        click(R.id.search_button);
        type(R.id.search_text_box, keyword);
        ((EditText) view(R.id.search_text_box)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("results for " + keyword, () -> "ProductListFragment".equals(screen()) && current().getView() != null);
        // Lets the grid's adapter fill the rows after the list view exists.
        idle();
    }

    private void openProduct(String keyword, String name) {
        search(keyword);
        rowWith((ViewGroup) view(R.id.product_grid), R.id.product_name, name).performClick();
        waitForScreen("ProductDetailFragment");
        idle();
        // The detail must show the tapped product's name before a test goes on.
        assertEquals(name, text(R.id.product_name));
    }

    /** The child of a list whose text view holds the text. */
    private View rowWith(ViewGroup list, int textId, String text) {
        // Rows appear only after replies and layout, so this polls. It then looks the row up again
        // to return it.
        waitFor("a row '" + text + "'", () -> find(list, textId, text) != null);
        return find(list, textId, text);
    }

    /**
     * Returns the first child whose view with textId holds exactly this text, or null.
     */
    private static View find(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private String gridTexts() {
        ViewGroup grid = (ViewGroup) view(R.id.product_grid);
        // Waits for at least one child, so an empty result times out instead of returning no
        // texts.
        waitFor("grid rows", () -> grid.getChildCount() > 0);
        return visibleTexts(grid);
    }
}
