/*
 * Holds the shop client's app-wide state in one eagerly created singleton, reached through
 * getInstance(), which fragments and web-service callbacks read and write: session token,
 * language, catalogue categories, home shelves, address pick lists, cart, coupon, order and
 * preference data. It also resolves display text from a bundled JSON asset by key and language,
 * formats prices for display, and shows every dialog through the current MainActivity. setActivity
 * must run before any text, alert, deal-image or screen call, because it loads the text table and
 * the image loader those calls use. Home loading, product search and incoming scheme URLs each
 * call the WebServiceConnector and, in its callback, replace the fragment in the home container. A
 * scheme URL is split into a key/value map and stored, then acted on each time the home screen
 * finishes loading, after which the map is emptied.
 */
package com.dalbero.tvdshop;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbero.library.BaseFragment;
import com.dalbero.library.network.ImageDownloadListener;
import com.dalbero.library.network.ImageDownloader;
import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.data.AddressData;
import com.dalbero.tvdshop.data.AskData;
import com.dalbero.tvdshop.data.CustomerAddress;
import com.dalbero.tvdshop.data.OrderData;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.RegisterInformation;
import com.dalbero.tvdshop.data.ShelfItem;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.data.SubDistrictData;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.fragments.HomeFragment;
import com.dalbero.tvdshop.fragments.NavigationDrawerFragment;
import com.dalbero.tvdshop.fragments.ProductDetailFragment;
import com.dalbero.tvdshop.fragments.ProductListFragment;
import com.dalbero.tvdshop.fragments.ShoppingCartConfirmFragment;
import com.dalbero.tvdshop.fragments.WebViewFragment;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.HomeDataResponse;
import com.dalbero.tvdshop.webservice.data.InitializeResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;
import com.dalbero.tvdshop.webservice.data.SearchProductResponse;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.json.JSONObject;

public class Application {

    /**
     * Built when the class loads, so getInstance() cannot return null and every caller shares this
     * one object; the private constructor stops any second instance.
     */
    private static Application instance = new Application();

    private WebServiceConnector webService;
    private MainActivity activity;
    /**
     * Starts as "" in the constructor, takes the "channel" value of an incoming scheme URL, and is
     * set back to "" after a payment confirmed on the restore path of onOpenSchemeUrl.
     */
    private String channel;

    /* String */
    private String language;
    /**
     * Filled by applyInitialize, which also writes the same value to shared preferences before
     * setting it here.
     */
    private String token;

    /* Order */
    private OrderData orderDetail;
    /**
     * Stays 0 until setPushId is called.
     */
    private long pushId = 0;

    /* String */
    public static String ServerAddress;

    /* Status */
    private int shoppingCartState;

    /* Navigation Drawer */
    private DrawerLayout drawer;
    /**
     * Both are set only by setNavigationDrawerFragment; the open, close and lock methods
     * dereference drawer, so that setter must run before any of them.
     */
    private NavigationDrawerFragment navigation;

    /* Data */
    private ArrayList<AskData> asks;

    /* Money */
    private BigDecimal shoppingCartConfirmPrice;
    private int numMessages;

    /**
     * Keyed by category id. Because it is a TreeMap, getProductCategories() returns the categories
     * in ascending id order, not in the order they arrived.
     */
    private TreeMap<Integer, ProductCategory> productCategories;
    /**
     * One inner list per home shelf, in the order the home response lists them; loadHomeFragment
     * clears and refills it on each load.
     */
    private ArrayList<ArrayList<ShelfItem>> shelves;
    /**
     * After setProvinces, setDistricts or setSubDistrict, index 0 of the matching list is a prompt
     * entry with id -1 and code "-1", and the server rows follow it.
     */
    private ArrayList<AddressData> provinces;
    private ArrayList<AddressData> districts;
    private ArrayList<SubDistrictData> subDistrict;
    private CustomerAddress shippingAddress;
    private CustomerAddress billingAddress;
    private CustomerAddress invoiceAddress;
    private ArrayList<ProductCategory> searchSubCategories;

    /* User Preference */
    private int momBoyCount;
    private int momGirlCount;
    private int ageRange1Count;
    private int ageRange2Count;
    private int ageRange3Count;
    private int ageRange4Count;
    /**
     * Both lists hold eight labels. Index 0 is the "unspecified" label, and the range codes passed
     * to getAgeRangeText and getIncomeRangeText index these arrays directly.
     */
    private String[] ageRangeList;
    private String[] incomeRangeList;

    /* Shopping Cart */
    private int shoppingCartCount;

    /* Coupon */
    private String couponCode;
    private String couponCodeText;
    private String billingDiscountText;

    /* Shelf */
    public static int[] iconCategory = {R.drawable.cat1w, R.drawable.cat2w, R.drawable.cat3w, R.drawable.cat4w,
            R.drawable.cat5w, R.drawable.cat6w};

    /* Preference */
    private UserPreference preference;

    /* Register */
    private RegisterInformation registerInformation;

    /* Wish list */
    private ArrayList<ShoppingCartItem> wishList;

    /* Order History */
    private ArrayList<OrderData> orderHistory;

    /* Order Detail */
    private int option1 = -1;
    /**
     * Both start at -1 and change only through their setters.
     */
    private int option2 = -1;

    /* Do not change order */
    public final static int UNSPECIFIC_GENDER = 0;
    public final static int MALE = 1;
    public final static int FEMALE = 2;
    public final static int UNKNOWN_GENDER = 3;

    /* Cart */
    public final static int SHOPPING_CART_EDIT = 1;
    public final static int SHOPPING_CART_CONFIRM = 2;

    /* Environment */
    public static final int DEVELOPMENT = 1;
    public static final int UAT = 2;
    public static final int PRODUCTION = 3;
    public static final int RC = 4;

    /**
     * A compile-time constant, so the constructor's switch always takes this one case; changing it
     * selects one of the four server names below, and the default branch is reached only by a
     * value outside 1 to 4.
     */
    public static final int RUN_MODE = PRODUCTION;

    /**
     * Scheme prefix joined into every URL built by getServerURL.
     */
    public static final String Http = "https";
    public static final String serverAddressUAT = "shop-uat.example:8003";
    public static final String serverAddressDevelopment = "203.0.113.10:8002";
    public static final String serverAddressProduction = "shop-app.example";
    public static final String serverAddressProductionRC = "shop-rc.example";

    /* Customer status on database */
    public static final int CUSTOMER_STATUS_UNREGISTERED = 1;
    public static final int CUSTOMER_STATUS_WAIT_CONFIRM = 2;
    public static final int CUSTOMER_STATUS_WAIT_OPEN = 3;
    public static final int CUSTOMER_STATUS_WAIT_BAN = 4;
    public static final int CUSTOMER_STATUS_WAIT_HOLD = 5;

    /* Address Mode */
    public final static int ADDRESS_MODE_BILLING = 1;
    public final static int ADDRESS_MODE_SHIPPING = 2;
    public final static int ADDRESS_MODE_INVOICE = 3;

    /* Order status */
    public final static int ORDER_STATUS_COMPLETE = 1;
    public final static int ORDER_STATUS_TRANSFERRING = 2;

    /* Push notification status */
    public final static int PUSH_STATUS_RECEIVED = 3;
    public final static int PUSH_STATUS_OPEN = 4;

    /* URL */
    public final static String URL_CHANGE_PASSWORD = "ChangePassword.ashx";
    public final static String URL_CHECK_COUPON = "LoadCouponData.ashx";
    public final static String URL_CUSTOMER_ADDRESS = "LoadCustomerAddress.ashx";
    public final static String URL_DELETE_CART = "DeleteShoppingCart.ashx";
    public final static String URL_PROVINCE = "LoadProvince.ashx";
    public final static String URL_DISTRICT = "LoadDistrict.ashx";
    public final static String URL_SUBDISTRICT = "LoadSubdistrict.ashx";
    public final static String URL_INITIALIZE = "Initialize.ashx";
    public final static String URL_LOAD_WISHLIST = "LoadWishList.ashx";
    public final static String URL_UPDATE_WISHLIST = "UpdateWishList.ashx";
    public final static String URL_COMPLETE_REGISTER = "CompleteRegister.ashx";
    public final static String URL_LOGIN = "Login.ashx";
    public final static String URL_LOAD_HOME = "LoadHomeData.ashx";
    public final static String URL_MANAGE_SHOPPING_CART = "ManageShoppingCart.ashx";
    public final static String URL_PRODUCT = "ProductDetail.ashx";
    public final static String URL_REGISTER = "Register.ashx";
    public final static String URL_REPORT_EXCEPTION = "ClientException.ashx";
    public final static String URL_RESET_PASSWORD = "ResetPassword.ashx";
    public final static String URL_SEARCH_PRODUCT = "SearchProduct.ashx";
    public final static String URL_SUB_CATEGORY = "LoadSubCategory.ashx";
    public final static String URL_UPDATE_ADDRESS = "UpdateCustomerAddress.ashx";
    public final static String URL_UPDATE_CART = "UpdateShoppingCart.ashx";
    public final static String URL_UPDATE_PREFERENCE = "UpdatePreference.ashx";
    public final static String URL_UPDATE_REDEEM_POINT = "UseRedeemPoint.ashx";
    public final static String URL_UPDATE_PUSH = "UpdatePushStatus.ashx";
    public final static String URL_ORDER_LIST = "LoadOrderList.ashx";
    public final static String URL_ORDER_DETAIL = "LoadOrder.ashx";
    public final static String URL_ARTICLES = "LoadArticle.ashx";
    public final static String URL_REDEEM = "LoadRedeem.ashx";
    public final static String URL_USE_CODE = "UseCode.ashx";
    public final static String URL_ADDCART = "AddCart.ashx";

    /* Order URL */
    public final static String URL_ORDER_TRANSFER = "OrderTransfer.ashx";
    public final static String URL_ORDER_OMISE = "OrderOmise.ashx";
    public final static String URL_CONFIRM_2C2P = "Confirm2C2PPayment.ashx";
    public final static String URL_ORDER_COD = "OrderCOD.ashx";
    public final static String URL_CONFIRM_LINE = "ConfirmLinePayment.ashx";
    public final static String URL_RESERVE_ORDER = "ReserveOrder.ashx";
    public final static String URL_RESERVE_LINE = "ReserveLinePayment.ashx";

    /* Payment Type */
    public final static int COD = 1;
    public final static int CREDIT = 2;
    public final static int LINEPAY = 3;
    public final static int TRANSFER = 4;

    /* Text Id */
    public static final String login_text = "login_text";
    /**
     * Keys into the text.json asset. getText first looks for the key with "-" and the current
     * language appended, then for the bare key.
     */
    public static final String register_text = "register_text";
    public static final String product_count_title = "product_count_title";

    /* Alert Message Id */
    public static final String alert_header = "alert_header";
    public static final String alert_button_ok = "alert_button_ok";
    public static final String alert_button_cancel = "alert_button_cancel";
    public static final String alert_button_retry = "alert_button_retry";
    public static final String alert_error_connection = "alert_error_connection";
    public static final String alert_error_not_found = "alert_error_not_found";
    public static final String alert_error_data = "alert_error_data";
    public static final String alert_error_unhandled = "alert_error_unhandled";
    public static final String alert_need_to_update = "alert_need_to_update";
    public static final String alert_require_login = "alert_require_login";
    public static final String alert_exit_confirm = "alert_exit_confirm";
    public static final String alert_shopping_cart_remove = "alert_shopping_cart_remove";
    public static final String alert_coupon_remove = "alert_coupon_remove";
    public static final String alert_wishlist_remove = "alert_wishlist_remove";
    public static final String alert_update_profile_success = "alert_update_profile_success";
    public static final String alert_address_incomplete = "alert_address_incomplete";
    public static final String alert_address_got_change = "alert_address_got_change";
    public static final String alert_validate_category_count = "alert_validate_category_count";
    public static final String alert_register_data_not_found = "alert_register_data_not_found";
    public static final String alert_register_success = "alert_register_success";
    public static final String alert_login_failed = "alert_login_failed";
    public static final String alert_register_error_registered = "alert_register_error_registered";
    public static final String alert_order_success = "alert_order_success";
    public static final String alert_order_fail = "alert_order_fail";
    public static final String alert_order_fail_2 = "alert_order_fail_2";
    public static final String alert_server_error = "alert_server_error";
    public static final String alert_order_not_match = "alert_order_not_match";
    public static final String alert_logout_confirm = "alert_logout_confirm";
    public static final String alert_add_cart = "alert_add_cart";
    public static final String alert_credit_card_fail = "alert_credit_card_fail";
    public static final String alert_credit_card_input = "alert_credit_card_input";
    public static final String alert_validate_email_format = "alert_validate_email_format";
    public static final String alert_validate_email_min_length = "alert_validate_email_min_length";
    public static final String alert_validate_email_max_length = "alert_validate_email_max_length";
    public static final String alert_validate_first_name_format = "alert_validate_first_name_format";
    public static final String alert_validate_first_name_min_length = "alert_validate_first_name_min_length";
    public static final String alert_validate_first_name_max_length = "alert_validate_first_name_max_length";
    public static final String alert_validate_last_name_format = "alert_validate_last_name_format";
    public static final String alert_validate_last_name_min_length = "alert_validate_last_name_min_length";
    public static final String alert_validate_last_name_max_length = "alert_validate_last_name_max_length";
    public static final String alert_validate_password_format = "alert_validate_password_format";
    public static final String alert_validate_password_min_length = "alert_validate_password_min_length";
    public static final String alert_validate_password_max_length = "alert_validate_password_max_length";
    public static final String alert_validate_password_not_match = "alert_validate_password_not_match";

    /* HashMap */
    private static HashMap<Object, Object> downloadMap = new HashMap<>();

    /**
     * Null until loadText parses the asset; a getText call before that throws inside its try block
     * and ends in the failure dialog.
     */
    private JSONObject jsonText;

    /* Images */
    private ImageLoader dealImageLoader;
    /**
     * When non-null, onOpenSchemeUrl hands a callback's transactionId to this fragment instead of
     * confirming the payment itself.
     */
    private ShoppingCartConfirmFragment lineFragment;

    /* Activity Result ID */
    public final static int RESULT_OK = -1;
    public final static int RESULT_CANCELED = 0;
    public final static int RESULT_FIRST_USER = 1;

    /* Screen size */
    public final static int SCREEN_LEVEL_SMALL = 5;
    public final static int SCREEN_LEVEL_NORMAL = 10;
    public final static int SCREEN_LEVEL_LARGE = 15;
    public final static int SCREEN_LEVEL_XLARGE = 20;

    /**
     * Sent by onOpenSchemeUrl when it confirms a payment with no line fragment present.
     */
    private long orderId;

    /**
     * Null until setUrlScheme runs. onOpenSchemeUrl calls toString() on the map it gets, and
     * loadHomeFragment passes this field, so it must be non-null by the time a home load
     * completes.
     */
    private Map<String, String> urlScheme;

    /**
     * Runs exactly once, from the static instance field. It fills the two fixed label tables and
     * the empty shelf list, then picks the server name from RUN_MODE.
     */
    private Application() {
        productCategories = new TreeMap<>();
        ageRangeList = new String[]{
                "ไม่ระบุ", "น้อยกว่า 20", "21 - 25", "26 - 30", "31 - 35", "36 - 40", "41 - 45", "มากกว่า 46"
        };
        incomeRangeList = new String[]{
                "ไม่ระบุ", "น้อยกว่า 15,000", "15,001 - 20,000", "20,001 - 25,000", "25,001 - 30,000", "30,001 - 35,000", "35,001 - 40,000", "มากกว่า 40,001"
        };
        shelves = new ArrayList<>();
        channel = "";
        // With RUN_MODE set to PRODUCTION, this always stores the production name before the
        // system property check below can override it.
        switch (Application.RUN_MODE) {
            case Application.DEVELOPMENT:
                ServerAddress = serverAddressDevelopment;
                break;
            case Application.UAT:
                ServerAddress = serverAddressUAT;
                break;
            case Application.PRODUCTION:
                ServerAddress = serverAddressProduction;
                break;
            case Application.RC:
                ServerAddress = serverAddressProductionRC;
                break;
            default:
                ServerAddress = serverAddressUAT;
        }
        // A host:port setting (the start command and the tests) points the app at another server.
        ServerAddress = System.getProperty("shop.server", ServerAddress);
    }

    public static Application getInstance() {
        return instance;
    }

    public static String getServerURL() {
        return Application.Http + "://" + ServerAddress + "/AppInterface/";
    }

    /**
     * Must be called with the live activity before text, alerts, deal images or screen queries are
     * used. The image loader is only built on the first call, but the text table is reloaded on
     * every call, so each new activity reads text.json again.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
        if (dealImageLoader == null) {
            dealImageLoader = new ImageLoader(this.activity);
        }
        loadText();
    }

    public UserPreference getPreference() {
        return preference;
    }

    /**
     * preference must be non-null, since getStatus() is called on it. A status of 0 writes the
     * same log line ten times and prints the current stack trace, yet the object is still stored
     * as usual.
     */
    public void setPreference(UserPreference preference) {
        if (preference.getStatus() == 0) {
            for (int i = 0; i < 10; i++) {
                getInstance().writeLog("Preference status 0");
            }
            Thread.dumpStack();
        }
        this.preference = preference;
    }

    public MainActivity getActivity() {
        return activity;
    }

    /**
     * Both drawer calls act on the left edge and throw if setNavigationDrawerFragment has not run.
     */
    public void openNavigationDrawer() {
        drawer.openDrawer(Gravity.LEFT);
    }

    public void closeNavigationDrawer() {
        Log.i("Navigation", "Close");
        drawer.closeDrawer(Gravity.LEFT);
    }

    public void setNavigationDrawerFragment(DrawerLayout drawer, NavigationDrawerFragment fragment) {
        this.drawer = drawer;
        this.navigation = fragment;
    }

    /**
     * mode is handed straight to DrawerLayout.setDrawerLockMode, for example
     * DrawerLayout.LOCK_MODE_UNLOCKED as used by loadHomeFragment.
     */
    public void setNavigationLock(int mode) {
        drawer.setDrawerLockMode(mode);
    }

    /**
     * Looks up the text by id, then spans a bold style from index 0 to its full length so the
     * whole header is bold; an empty lookup result gives an empty span.
     */
    public static void applyHeaderText(TextView textView, String textId) {
        String text = getInstance().getText(textId);

        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);

        textView.setText(spanString);
    }

    public static void applyText(TextView textView, String textId) {
        textView.setText(getInstance().getText(textId));
    }

    /**
     * The looked-up text is a String.format pattern; with "%s items" and params {"3"} the view
     * shows "3 items". Too few arguments for the pattern's placeholders makes String.format throw.
     */
    public static void applyText(TextView textView, String textId, String... params) {
        String text = getInstance().getText(textId);
        text = String.format(text, (Object[]) params);
        textView.setText(text);
    }

    public static void applyText(Button view, String textId) {
        view.setText(getInstance().getText(textId));
    }

    /**
     * A null price leaves the view unchanged. Otherwise the value is rounded up to two decimals,
     * formatted as Thai baht, and cut down to its whole-unit text.
     */
    public static void applyMoneyText(TextView textView, BigDecimal price) {
        if (price != null) {
            price = price.setScale(2, BigDecimal.ROUND_UP);
            Locale locale = new Locale("th", "TH");
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
            // Removes the currency symbol and code, then keeps only the text before the first dot.
            // For 1234.567, rounding up gives 1234.57, which formats with grouping, and the text
            // shown is "1,234"; the decimal part is never displayed.
            String newText = numberFormat.format(price).replace("฿", "").split("\\.")[0].replace("(", "").replace("THB", "").replace("thb", "");
            textView.setText(newText);
        }
    }

    /**
     * Delegates to toMoneyText(int), so there is no rounding step for whole amounts.
     */
    public static void applyMoneyText(TextView textView, int price) {
        textView.setText(toMoneyText(price));
    }

    /**
     * Same pipeline as applyMoneyText(TextView, BigDecimal), but returns the string; a null price
     * throws here, because no null check guards it.
     */
    public static String toMoneyText(BigDecimal price) {
        price = price.setScale(2, BigDecimal.ROUND_UP);
        Locale locale = new Locale("th", "TH");
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
        return numberFormat.format(price).replace("฿", "").split("\\.")[0].replace("(", "").replace("THB", "").replace("thb", "");
    }

    /**
     * An int has no fraction, so setScale is skipped; 1500 formats and strips down to "1,500".
     */
    public static String toMoneyText(int price) {
        Locale locale = new Locale("th", "TH");
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
        return numberFormat.format(price).replace("฿", "").split("\\.")[0].replace("(", "").replace("THB", "").replace("thb", "");
    }

    public void setShoppingCartConfirmPrice(BigDecimal price) {
        shoppingCartConfirmPrice = price;
    }

    public BigDecimal getShoppingCartConfirmPrice() {
        return shoppingCartConfirmPrice;
    }

    /**
     * Stores by id, so a category whose id is already present replaces the older one and the map
     * never holds two entries for one id.
     */
    public void addProductCategory(ProductCategory category) {
        productCategories.put(category.getId(), category);
    }

    public ProductCategory getProductCategories(int categoryID) {
        return productCategories.get(categoryID);
    }

    /**
     * Uses the loader built in setActivity; calling this before setActivity dereferences a null
     * loader.
     */
    public void loadDealImage(String url, ImageView imageView) {
        dealImageLoader.loadImage(getActivity(), url, imageView);
    }

    /**
     * Builds a new list on each call, walking the TreeMap in ascending id order, so adding to the
     * returned list does not change the stored categories.
     */
    public ArrayList<ProductCategory> getProductCategories() {
        ArrayList<ProductCategory> items = new ArrayList<>();
        Iterator it = productCategories.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            ProductCategory category = (ProductCategory) pairs.getValue();
            items.add(category);
        }
        return items;
    }

    public void clearShelf() {
        shelves.clear();
    }

    public void addShelf(ArrayList<ShelfItem> items) {
        shelves.add(items);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the live list, so changes made through it are visible to every later reader of the
     * shelves.
     */
    public ArrayList<ArrayList<ShelfItem>> getShelves() {
        return shelves;
    }

    public void setRegisterInformation(RegisterInformation information) {
        registerInformation = information;
    }

    public RegisterInformation getRegisterInformation() {
        return registerInformation;
    }

    public WebServiceConnector getWebService() {
        return webService;
    }

    public void setWebService(WebServiceConnector webService) {
        this.webService = webService;
    }

    public void setShoppingCartState(int state) {
        shoppingCartState = state;
    }

    public int getShoppingCartState() {
        return shoppingCartState;
    }

    /**
     * Reads the whole text.json asset into a string and parses it as one JSON object. Any failure,
     * including an empty file, which JSONObject cannot parse, shows a dialog whose button finishes
     * the activity, and jsonText keeps its old value.
     */
    private void loadText() {
        try {
            AssetManager assetManager = this.activity.getAssets();
            InputStream input = assetManager.open("text.json");
            // The \A delimiter matches only at the start of input, so a single next() returns the
            // entire stream as one token.
            Scanner s = new Scanner(input).useDelimiter("\\A");
            String txt = s.hasNext() ? s.next() : "";
            s.close();
            jsonText = new JSONObject(txt);
        } catch (Exception e) {
            this.activity.alert("Shop on loading resource", "Application isn't working properly\n" + e.getClass().getName(), "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Records the URL as the latest one for this view, then starts an ImageDownloader. Its
     * callbacks identify the request by the returned object and URL, so only the newest request
     * for a view can draw into it.
     */
    private static void innerDownloadImage(final ImageView image, final String url, int retryCount) {
        if (downloadMap.containsKey(image)) {
            downloadMap.remove(image);
        }
        downloadMap.put(image, url);
        getInstance().writeLog("innerDownloadImage");
        ImageDownloader downloader = new ImageDownloader(image, new ImageDownloadListener() {
            @Override
            public void onSuccess(Object returnObject, String returnUrl, final Bitmap bitmap) {
                // Stale-result guard: if a view first asked for a.png and then b.png, the map
                // holds b.png when a.png finishes, so a.png is ignored and the entry is kept for
                // b.png.
                if (downloadMap.containsKey(returnObject)) {
                    if (downloadMap.get(returnObject).equals(returnUrl)) {
                        image.setImageBitmap(bitmap);
                        downloadMap.remove(returnObject);
                    }
                }
            }
            @Override
            public void onError(Object returnObject, String returnUrl, Exception ex) {
                // On failure the view's entry is dropped and the exception class is logged;
                // anything thrown while doing so is swallowed so the callback itself never throws.
                try {
                    if (downloadMap.containsKey(returnObject)) {
                        downloadMap.remove(returnObject);
                    }
                    getInstance().writeLog("Error: " + ex.getClass().getName());
                } catch (Exception ex2) {
                }
            }
        });
        downloader.execute(url);
    }

    /**
     * Appends ".png" to the given URL, so callers pass the address without an extension.
     */
    public static void downloadImage(ImageView image, String url) {
        innerDownloadImage(image, url + ".png", 3);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * With field "alert_header" and language "th", the key "alert_header-th" is tried first, then
     * "alert_header". If neither exists, a dialog that finishes the activity is shown and "" is
     * returned, so callers always receive a non-null string.
     */
    public String getText(String field) {
        String ret = "";
        try {
            // JSONObject.isNull is true both for a missing key and for a key mapped to JSON null,
            // so either falls through to the bare key.
            if (jsonText.isNull(field + "-" + language)) {
                if (jsonText.isNull(field)) {
                    this.activity.alert("Shop momo Deal" + field + "-" + language, "Application isn't working properly", "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                } else {
                    ret = jsonText.getString(field);
                }
            } else {
                ret = jsonText.getString(field + "-" + language);
            }
        } catch (Exception e) {
            // Reached when lookup throws, for example when text.json never loaded; the "(2)" in
            // the title tells this path apart from the missing-key path above.
            this.activity.alert("Shop momo Deal" + field + "-" + language + "(2)", "Application isn't working properly", "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
        }

        return ret;
    }

    /**
     * alertValidation, alert and alertError all resolve the message and button ids through getText
     * and use the alert_header text as the title, so each id must exist in text.json.
     */
    public void alertValidation(String messageId, String buttonId) {
        String message = getText(messageId);
        String button = getText(buttonId);
        this.activity.alert(getText(alert_header), message, button);
    }

    public void alert(String messageId, String buttonId) {
        String message = getText(messageId);
        String button = getText(buttonId);
        this.activity.alert(getText(alert_header), message, button);
    }

    /**
     * Unlike the other helpers, the message here is shown as given and is not looked up as a text
     * id.
     */
    public void alertText(String message) {
        String button = getText(alert_button_ok);
        this.activity.alert(getText(alert_header), message, button);
    }

    public void alert(String messageId, String buttonId, DialogInterface.OnClickListener clickListener) {
        String message = getText(messageId);
        String button = getText(buttonId);
        this.activity.alert(getText(alert_header), message, button, clickListener);
    }

    public void alert(String messageId, String buttonId, String buttonId2, DialogInterface.OnClickListener clickListener) {
        String message = getText(messageId);
        String button = getText(buttonId);
        String button2 = getText(buttonId2);
        this.activity.alert(getText(alert_header), message, button, button2, clickListener);
    }

    public void alertError(String messageId, String buttonId) {
        String message = getText(messageId);
        String button = getText(buttonId);
        this.activity.alert(getText(alert_header), message, button);
    }

    /**
     * Shows the exception class name followed by its message; an exception without a message shows
     * "null" after the class name.
     */
    public void alertUnhandledMessage(Exception ec) {
        alertUnhandledMessage(ec.getClass().getName() + " " + ec.getMessage());
    }

    public void alertUnhandledMessage(String message) {
        String button = getText(alert_button_ok);
        this.activity.alert(getText(alert_header), message, button);
    }

    public void writeLog(String message) {
        MainActivity.writeLog(message);
    }

    public ArrayList<AskData> getAsks() {
        return asks;
    }

    public void setAsks(ArrayList<AskData> asks) {
        this.asks = asks;
    }

    /**
     * Fetches home data and, in the callback, rebuilds shelves, updates the cart count, unlocks
     * the drawer and swaps in a new HomeFragment. It then processes any stored scheme URL, which
     * is why a deep link is acted on only after the home screen is in place.
     */
    public void loadHomeFragment(final BaseFragment fromFragment) {
        Application.getInstance().getWebService().loadHomeData(new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                HomeDataResponse homeDataResponse = (HomeDataResponse) data;

                Application.getInstance().clearShelf();
                // Shelves are cleared first, so shelves from the previous load never mix with the
                // new ones.
                int size = homeDataResponse.getShelveSize();
                for (int i = 0; i < size; i++) {
                    Application.getInstance().addShelf(homeDataResponse.getShelve(i));
                }
                Application.getInstance().setShoppingCartCount(homeDataResponse.getTotalCartItem());
                Application.getInstance().setNavigationLock(DrawerLayout.LOCK_MODE_UNLOCKED);

                // Counts are added in the order deal of the week, always famous, new; the position
                // of each count in this list is what tells them apart.
                ArrayList<Integer> productsCount = new ArrayList<>();
                productsCount.add(homeDataResponse.getDealOfTheWeekCount());
                productsCount.add(homeDataResponse.getAlwaysFamousCount());
                productsCount.add(homeDataResponse.getNewCount());

                HomeFragment homeFragment = HomeFragment.newInstance(
                        homeDataResponse.getBanners(),
                        homeDataResponse.getDealBanners(),
                        homeDataResponse.getDeals(),
                        homeDataResponse.getFamous(),
                        homeDataResponse.getNews(),
                        homeDataResponse.getProductInCates(),
                        homeDataResponse.getDealCoupon(),
                        homeDataResponse.getFamousCoupon(),
                        homeDataResponse.getNewsCoupon(),
                        homeDataResponse.getDealBuyCount(),
                        homeDataResponse.getFamousBuyCount(),
                        homeDataResponse.getNewsMaxDiscount(),
                        homeDataResponse.getCustomerPoint(),
                        homeDataResponse.getProfilePicture(),
                        productsCount,
                        homeDataResponse.getNewsLinks());
                // The back stack is cleared before the replace, so the home screen becomes the
                // bottom of navigation.
                fromFragment.clearBackStack();
                fromFragment.replaceFragment(homeFragment, R.id.home_container, false);
                // Requires the stored scheme map to be non-null; onOpenSchemeUrl does nothing
                // beyond logging when the map is empty.
                Application.getInstance().onOpenSchemeUrl(Application.getInstance().getUrlScheme());
            }
        });
    }

    /**
     * Searches with the given keyword, category and special flag, then pushes a product list that
     * can be left with back.
     */
    public void searchProduct(final BaseFragment fragment, final int category, int special, final String keyword) {
        Application.getInstance().getWebService().searchProducts(keyword, category, special, new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                SearchProductResponse searchProductResponse = (SearchProductResponse) data;

                String titleName = null;
                // Category -1, 1 and 2 get fixed titles; any other value shows the keyword
                // instead, which may be null or empty if the caller passed one.
                if (category == -1) {
                    titleName = "Deal of the Week";
                } else if (category == 1) {
                    titleName = "สินค้ายอดนิยม";
                } else if (category == 2) {
                    titleName = "สินค้าใหม่ประจำสัปดาห์";
                } else{
                    titleName = keyword;
                }

                ProductListFragment openFragment = ProductListFragment.newInstance(titleName, searchProductResponse.getProducts());
                fragment.replaceFragment(openFragment, R.id.home_container, true);
            }
        });
    }

    public ArrayList<AddressData> getProvinces() {
        return provinces;
    }

    /**
     * Inserts the prompt entry at index 0 of the caller's own list and keeps that same list, so
     * the caller sees the extra row too. Calling it twice on one list adds two prompt rows.
     * setDistricts and setSubDistrict work the same way.
     */
    public void setProvinces(ArrayList<AddressData> provinces) {
        AddressData addressData = new AddressData();
        addressData.setId(-1);
        addressData.setName("กรุณาเลือกจังหวัด");
        addressData.setCode("-1");
        provinces.add(0, addressData);
        this.provinces = provinces;
    }

    public ArrayList<AddressData> getDistricts() {
        return districts;
    }

    public void setDistricts(ArrayList<AddressData> districts) {
        AddressData addressData = new AddressData();
        addressData.setId(-1);
        addressData.setName("กรุณาเลือกอำเภอ");
        addressData.setCode("-1");
        districts.add(0, addressData);
        this.districts = districts;
    }

    public ArrayList<SubDistrictData> getSubDistrict() {
        return subDistrict;
    }

    public void setSubDistrict(ArrayList<SubDistrictData> subDistrict) {
        SubDistrictData addressData = new SubDistrictData();
        addressData.setId(-1);
        addressData.setName("กรุณาเลือกตำบล");
        addressData.setCode("-1");
        // The sub-district prompt also carries post code 0.
        addressData.setPostCode(0);
        subDistrict.add(0, addressData);
        this.subDistrict = subDistrict;
    }

    public CustomerAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(CustomerAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public CustomerAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(CustomerAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    /**
     * Linear search by id that returns the matching index, or 0 (the prompt row) when nothing
     * matches. For [prompt, id 10, id 20], id 20 gives 2 and id 99 gives 0. The three position
     * methods need their list to be set first.
     */
    public int getProvincePosition(int id) {
        for (int i = 0; i < provinces.size(); ++i) {
            if (provinces.get(i).getId() == id) return i;
        }
        return 0;
    }

    public int getDistrictPosition(int id) {
        for (int i = 0; i < districts.size(); ++i) {
            if (districts.get(i).getId() == id) return i;
        }
        return 0;
    }

    public int getSubDistrictPosition(int id) {
        for (int i = 0; i < subDistrict.size(); ++i) {
            if (subDistrict.get(i).getId() == id) return i;
        }
        return 0;
    }

    public int getShoppingCartCount() {
        return shoppingCartCount;
    }

    public void setShoppingCartCount(int shoppingCartCount) {
        this.shoppingCartCount = shoppingCartCount;
    }

    /**
     * Reads the platform's status_bar_height dimension; when the resource is not found,
     * getIdentifier returns 0 and the method returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getEditAddressMode() {
        return editAddressMode;
    }

    /**
     * Starts at 0 until setEditAddressMode is called.
     */
    private int editAddressMode;

    public void setEditAddressMode(int mode) {
        this.editAddressMode = mode;
    }

    /**
     * Copies the initialize response into this singleton. Categories are merged into the map
     * without clearing it, and the token is committed to shared preferences before it is set in
     * memory. The preference must be non-null, because setPreference reads its status.
     */
    public void applyInitialize(InitializeResponse initializeResponse) {
        ArrayList<ProductCategory> productCategories = initializeResponse.getProductCategories();
        for (int i = 0; i < productCategories.size(); i++) {
            Application.getInstance().addProductCategory(productCategories.get(i));
        }
        Application.getInstance().setShoppingCartCount(initializeResponse.getShoppingCartCount());

        // commit() writes synchronously, so the token is on disk before this method continues.
        SharedPreferences pref = Application.getInstance().getActivity().getSharedPreferences("com.dalbero.tvdcommerce", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", initializeResponse.getToken());
        editor.commit();
        Application.getInstance().writeLog("initialize token");
        Application.getInstance().setToken(initializeResponse.getToken());

        Application.getInstance().setAsks(initializeResponse.getAsks());

        Application.getInstance().setShippingAddress(initializeResponse.getShippingAddress());
        Application.getInstance().setBillingAddress(initializeResponse.getBillingAddress());

        Application.getInstance().setPreference(initializeResponse.getPreference());
        // setProvinces inserts the prompt row into the response's own list.
        Application.getInstance().setProvinces(initializeResponse.getProvince());

        /* User Preference */
        Application.getInstance().setMomBoyCount(initializeResponse.getMomBoyCount());
        Application.getInstance().setMomGirlCount(initializeResponse.getMomGirlCount());
        Application.getInstance().setAgeRange1Count(initializeResponse.getAgeRange1Count());
        Application.getInstance().setAgeRange2Count(initializeResponse.getAgeRange2Count());
        Application.getInstance().setAgeRange3Count(initializeResponse.getAgeRange3Count());
        Application.getInstance().setAgeRange4Count(initializeResponse.getAgeRange4Count());
    }

    /**
     * Code 0 returns the same text as element 0; codes 1 to 7 index the array directly, and any
     * other value throws ArrayIndexOutOfBoundsException. getIncomeRangeText follows the same rule.
     */
    public String getAgeRangeText(int ageRange) {
        if (ageRange == 0) {
            return "ไม่ระบุ";
        } else {
            return ageRangeList[ageRange];
        }
    }

    public String getIncomeRangeText(int incomeRange) {
        if (incomeRange == 0) {
            return "ไม่ระบุ";
        } else {
            return incomeRangeList[incomeRange];
        }
    }

    public String[] getAgeRangeList() {
        return ageRangeList;
    }

    public ArrayList<ShoppingCartItem> getWishList() {
        return wishList;
    }

    public void setWishList(ArrayList<ShoppingCartItem> wishList) {
        this.wishList = wishList;
    }

    public ArrayList<OrderData> getOrderHistory() {
        return orderHistory;
    }

    public void setOrderHistory(ArrayList<OrderData> orderHistory) {
        this.orderHistory = orderHistory;
    }

    public OrderData getOrderDetail() {
        return orderDetail;
    }

    public void setOrderDetail(OrderData orderDetail) {
        this.orderDetail = orderDetail;
    }

    public int getOption1() {
        return option1;
    }

    public void setOption1(int option1) {
        this.option1 = option1;
    }

    public int getOption2() {
        return option2;
    }

    public void setOption2(int option2) {
        this.option2 = option2;
    }

    /**
     * Always posts with id 99, so a new call replaces the earlier notification instead of adding a
     * second one; auto-cancel removes it when tapped.
     */
    public void displayNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
        mBuilder.setContentTitle("New Message");
        mBuilder.setContentText("You've received new message.");
        mBuilder.setTicker("New Message Alert!");
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(99, mBuilder.build());
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    /**
     * Returns the discount percentage of price1 against price2. The quotient keeps price1's scale,
     * so 80.00 against 100.00 gives 0.80, and (1 - 0.80) x 100 = 20.00. A zero price2 throws
     * ArithmeticException.
     */
    public static BigDecimal getPercent(BigDecimal price1, BigDecimal price2) {
        return BigDecimal.ONE.subtract(price1.divide(price2, RoundingMode.HALF_UP)).multiply(new BigDecimal(100));
    }

    /**
     * Returns the default display's size in pixels as x = width and y = height, taken from the
     * current activity's window manager.
     */
    public Point getScreenSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Splits a query string into a map. "a=1&b=2" gives {a=1, b=2}. Pieces without "=" are
     * skipped, "k=" maps k to "", "k=v=w" keeps only "v", and a repeated key keeps its last value.
     * Values are not URL-decoded, and a null url gives an empty map.
     */
    public Map<String, String> onQuerySchemeUrl(String url) {
        String[] queryStrings;

        /* Create Map collection to collect key and data. */
        Map<String, String> urlSchemeQueryString = new HashMap<String, String>();

        if (url != null) {
            /* Split the url value with & charactor. */
            queryStrings = url.split("&");
            for (String eachQueryString : queryStrings) {
                if (eachQueryString.contains("=")) {
                    /* Split the data value with = charactor. */
                    String[] keyAndValue = eachQueryString.split("=");
                    String key = keyAndValue[0];
                    String value = keyAndValue.length > 1 ? keyAndValue[1] : "";
                    Log.i("key", "Data : " + key);
                    Log.i("value", "Data : " + value);
                    urlSchemeQueryString.put(key, value);
                }
            }
        }
        return urlSchemeQueryString;
    }

    /**
     * Acts on a parsed scheme map in a fixed order: payment callback, then channel, then at most
     * one of product, category, link or market, checked in that priority. Finally it empties the
     * stored map so the next home load does not repeat the action.
     */
    public void onOpenSchemeUrl(Map<String, String> urlScheme) {
        Log.i("Open","URL:" + urlScheme.toString());

        if (!urlScheme.isEmpty()) {

            // A transactionId is handled whatever other keys are present, and the channel and
            // navigation checks below still run afterwards.
            if (urlScheme.containsKey("transactionId")) {
                /* LINE Callback */
                if (Application.getInstance().getLineFragment() != null) {
                    Log.d("Normal", "");
                    Application.getInstance().getLineFragment().onOpenUrl(urlScheme.get("transactionId"));
                } else {
                    Log.d("Restore", "");
                    // With no line fragment present, the payment is confirmed here using the
                    // stored orderId. On success the dialog resets the channel and reloads home
                    // from the current fragment.
                    Application.getInstance().getWebService().confirmLINEPayment(urlScheme.get("transactionId"), orderId, new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object data) {
                            // Only status id 16 takes the success branch; any other status shows
                            // the failure dialog, whose button does nothing.
                            if (response.getStatusId() == 16) {
                                activity.alert(Application.getInstance().getText("alert_header"), "ทำรายการเสร็จสมบูรณ์แล้วค่ะ", "ตกลง", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Application.getInstance().setChannel("");
                                        if (Application.getInstance() != null) {
                                            Application.getInstance().loadHomeFragment(BaseFragment.getCurrentFragment());
                                        }
                                    }
                                });
                            } else {
                                activity.alert(Application.getInstance().getText("alert_header"), "การชำระเงินไม่สำเร็จ", "ตกลง", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                            }
                        }
                    });
                }

            }

            // Stored before navigation, so the channel is already set when the product or category
            // request below is sent.
            if (urlScheme.containsKey("channel")) {
                Application.getInstance().setChannel(urlScheme.get("channel"));
            }

            if (urlScheme.containsKey("product")) {
                // Integer.parseInt throws NumberFormatException on a non-numeric product value,
                // which stops the rest of this method, including the final clear.
                Application.getInstance().getWebService().loadProduct(Integer.parseInt(urlScheme.get("product")), new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        ProductResponse productResponse = (ProductResponse) data;
                        Product product = productResponse.getProduct();

                        ProductDetailFragment fragment = ProductDetailFragment.newInstance(product);
                        Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, fragment).addToBackStack("MainActivity").commit();

                    }
                });

            } else if (urlScheme.containsKey("category")) {
                // title is read now, because the map is cleared before the search response
                // arrives; if the URL had no title the list is opened with a null title.
                final String title = urlScheme.get("title");
                // The search uses an empty keyword; "special" defaults to 0 when absent, and both
                // numbers must parse as integers.
                Application.getInstance().getWebService().searchProducts("", Integer.parseInt(urlScheme.get("category")), urlScheme.containsKey("special") ? Integer.parseInt(urlScheme.get("special")) : 0, new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {

                        SearchProductResponse searchProductResponse = (SearchProductResponse) data;
                        ProductListFragment openFragment = ProductListFragment.newInstance(title, searchProductResponse.getProducts());
                        Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, openFragment).addToBackStack("MainActivity").commit();
                        Application.getInstance().closeNavigationDrawer();
                    }
                });
            } else if (urlScheme.containsKey("link")) {
                String link = urlScheme.get("link");
                WebViewFragment newFragment = WebViewFragment.newInstance(link);
                Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, newFragment).addToBackStack("MainActivity").commit();
                Application.getInstance().closeNavigationDrawer();
            } else if(urlScheme.containsKey("market")) {
                // The market value is URL-decoded, opened with ACTION_VIEW, and then the activity
                // is finished, so the app closes behind the opened target.
                String link = urlScheme.get("market");
                Application.getInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(decodeString(link))));
                Application.getInstance().getActivity().finish();
            }
            // Clears the stored map rather than the parameter, so the stored map must be mutable.
            // The callbacks above have already read every value they need, so clearing here does
            // not affect them.
            Application.getInstance().getUrlScheme().clear();
        }
    }

    public ArrayList<ProductCategory> getSearchSubCategories() {
        return searchSubCategories;
    }

    public void setSearchSubCategories(ArrayList<ProductCategory> searchSubCategories) {
        this.searchSubCategories = searchSubCategories;
    }

    public int getMomBoyCount() {
        return momBoyCount;
    }

    public void setMomBoyCount(int momBoyCount) {
        this.momBoyCount = momBoyCount;
    }

    public int getMomGirlCount() {
        return momGirlCount;
    }

    public void setMomGirlCount(int momGirlCount) {
        this.momGirlCount = momGirlCount;
    }

    public int getAgeRange1Count() {
        return ageRange1Count;
    }

    public void setAgeRange1Count(int ageRange1Count) {
        this.ageRange1Count = ageRange1Count;
    }

    public int getAgeRange2Count() {
        return ageRange2Count;
    }

    public void setAgeRange2Count(int ageRange2Count) {
        this.ageRange2Count = ageRange2Count;
    }

    public int getAgeRange3Count() {
        return ageRange3Count;
    }

    public void setAgeRange3Count(int ageRange3Count) {
        this.ageRange3Count = ageRange3Count;
    }

    public int getAgeRange4Count() {
        return ageRange4Count;
    }

    public void setAgeRange4Count(int ageRange4Count) {
        this.ageRange4Count = ageRange4Count;
    }

    public void setPushId(long pushId) {
        this.pushId = pushId;
    }

    public long getPushId() {
        return pushId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String[] getIncomeRangeList() {
        return incomeRangeList;
    }

    /**
     * Accepts any Fragment but casts to ShoppingCartConfirmFragment, so any other fragment type
     * throws ClassCastException; null is accepted and clears the field.
     */
    public void setLineFragment(Fragment lineFragment){
        this.lineFragment = (ShoppingCartConfirmFragment) lineFragment;
    }

    public ShoppingCartConfirmFragment getLineFragment(){
        return lineFragment;
    }

    public Map<String, String> getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(Map<String, String> urlSchemeValues) {
        this.urlScheme = urlSchemeValues;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public CustomerAddress getInvoiceAddress() {
        return invoiceAddress;
    }

    public void setInvoiceAddress(CustomerAddress invoiceAddress) {
        this.invoiceAddress = invoiceAddress;
    }

    /**
     * Decodes %XX escapes and "+" as UTF-8, so "a%20b+c" becomes "a b c"; if decoding throws the
     * stack trace is printed and the input is returned unchanged.
     */
    private String decodeString(String str) {

        try {
            str = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }
}
