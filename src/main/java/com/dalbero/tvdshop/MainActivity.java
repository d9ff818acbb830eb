/*
 * Hosts the app's screens in one activity whose fragments swap inside home_container. Shared
 * session state lives mostly in the Application singleton: onSaveInstanceState copies it into the
 * Bundle, and restoreInstanceState copies it back before super.onCreate. On launch the activity
 * sets up Facebook login callbacks. It then shows a splash fragment, or, when started with a
 * product id, syncs initialization with the server and opens that product's detail. Each onResume
 * rebuilds the navigation drawer from the stored preference, customer points and category list,
 * and wires its rows to web-service searches whose responses replace the current fragment. A
 * progress dialog, back handling and a profile picture picker that crops and uploads the chosen
 * image complete it.
 */
package com.dalbero.tvdshop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dalbero.library.BaseActivity;
import com.dalbero.library.BaseFragment;
import com.dalbero.library.googleservice.CloudMessage;
import com.dalbero.library.googleservice.CloudMessageListener;
import com.dalbero.library.googleservice.GoogleServiceUtility;
import com.dalbero.library.network.ImageLoader;
import com.dalbero.library.validations.InputFilterManager;
import com.dalbero.tvdshop.data.CustomerAddress;
import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.DealOfTheWeek;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.fragments.DealInstructionFragment;
import com.dalbero.tvdshop.fragments.HomeFragment;
import com.dalbero.tvdshop.fragments.MemberAccessFragment;
import com.dalbero.tvdshop.fragments.NavigationDrawerFragment;
import com.dalbero.tvdshop.fragments.ProductDetailFragment;
import com.dalbero.tvdshop.fragments.ProductGroupListFragment;
import com.dalbero.tvdshop.fragments.ProductListFragment;
import com.dalbero.tvdshop.fragments.ProfileFragment;
import com.dalbero.tvdshop.fragments.SplashFragment;
import com.dalbero.tvdshop.fragments.WebViewFragment;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.InitializeResponse;
import com.dalbero.tvdshop.webservice.data.ProductCategoryResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;
import com.dalbero.tvdshop.webservice.data.SearchProductResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements HomeFragmentListener, so touches on the home fragment's deal banner arrive at
 * onDealBannerTouch.
 */
public class MainActivity extends BaseActivity implements
        HomeFragment.HomeFragmentListener {

    /**
     * Bundle keys used by onSaveInstanceState to store Application state and by
     * restoreInstanceState to read it back; each key must match between the two methods, and any
     * new saved value needs a key here.
     */
    private static final String KEY_COUPON_CODE = "coupon";

    private static final String KEY_STATE_ORDERID = "ORDERID";

    private static final String KEY_CATEGORY = "category";

    private static final String KEY_CART_COUNT = "cart count";

    private static final String KEY_TOKEN = "token";

    private static final String KEY_SHIP_ADDRESS = "ship address";

    private static final String KEY_BILL_ADDRESS = "bill address";

    private static final String KEY_INVOICE_ADDRESS = "voice address";

    private static final String KEY_PREFERENCE = "user pref";

    private static final String KEY_PROVINCE= "province";
    private static final String KEY_CHANNEL ="channel";

    /**
     * Fraction of the screen width given to the navigation drawer. It is static and is reset in
     * every onCreate from the screen_level resource before the drawer width is computed.
     */
    static private float sideBarRatio = 0.5f;

    /**
     * Product id taken from the launch intent's ViewProduct extra; when nonzero, the initialize
     * response handler opens that product through loadProduct.
     */
    private int loadingProductId;

    /**
     * Set when the launch intent carries the child-and-mom command; setupNavigationDrawer then
     * shows the child and mom panel instead of the main panel and opens the drawer.
     */
    private boolean showChildAndMom = false;
    private ViewGroup iconLayout;
    /**
     * Created in onCreate and cleared in onPause; it loads the profile picture and the category
     * icons that have no bundled drawable.
     */
    private ImageLoader imageLoader;
    /**
     * Created lazily by showProgressDialog and reused while it exists; null means no dialog, and
     * both hideProgressDialog and onPause dismiss it and set it back to null.
     */
    private Dialog progressDialog;
    /**
     * Replaced on each setupNavigationDrawer call that finds a preference; onActivityResult puts
     * the picked picture on it.
     */
    private RoundedImageView profileImageView;
    /**
     * Set by setCustomerPoint; when non-null, setupNavigationDrawer fills the point total and
     * expiry text from it.
     */
    private CustomerPointData customerPoint;
    /**
     * Receives, in onActivityResult, every result that is not a profile picture pick, so the login
     * callback registered in onCreate can see it.
     */
    public CallbackManager callbackManager;
    private AccessTokenTracker mAccessTokenTracker;

    /**
     * Copies Application session state into the Bundle so restoreInstanceState can rebuild it when
     * the activity is recreated; a value kept only in Application and not written here is not
     * restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Order id is stored as a long and coupon as a string; a key that is missing on restore
        // reads back as 0 or null.
        outState.putLong(KEY_STATE_ORDERID, Application.getInstance()
                .getOrderId());
        outState.putString(KEY_COUPON_CODE, Application.getInstance()
                .getCouponCode());

        ArrayList<ProductCategory> categories = Application.getInstance()
                .getProductCategories();
        // The category list is stored as one Serializable ArrayList; restoreInstanceState casts it
        // back and hands the categories over one by one.
        outState.putSerializable(KEY_CATEGORY, categories);
        outState.putInt(KEY_CART_COUNT, Application.getInstance()
                .getShoppingCartCount());

        outState.putString(KEY_TOKEN, Application.getInstance().getToken());

        outState.putSerializable(KEY_SHIP_ADDRESS, Application.getInstance()
                .getShippingAddress());
        outState.putSerializable(KEY_BILL_ADDRESS, Application.getInstance()
                .getBillingAddress());
        outState.putSerializable(KEY_INVOICE_ADDRESS, Application.getInstance()
                .getInvoiceAddress());

        outState.putSerializable(KEY_PREFERENCE, Application.getInstance()
                .getPreference());

        outState.putSerializable(KEY_PROVINCE, Application.getInstance()
                .getProvinces());
        outState.putString(KEY_CHANNEL, Application.getInstance().getChannel());

    }

    /**
     * Writes back each value saved by onSaveInstanceState into the Application singleton and
     * creates a WebServiceConnector bound to this activity instance. A null Bundle leaves
     * Application untouched.
     */
    @SuppressWarnings("unchecked")
    public void restoreInstanceState(Bundle inState) {
        if (inState != null) {
            Application.getInstance().setOrderId(
                    inState.getLong(KEY_STATE_ORDERID));
            Application.getInstance().setCouponCode(
                    inState.getString(KEY_COUPON_CODE));
            Application.getInstance().setWebService(
                    new WebServiceConnector(this));

            ArrayList<ProductCategory> categories = (ArrayList<ProductCategory>) inState
                    .getSerializable(KEY_CATEGORY);
            // Each saved category is passed to addProductCategory in its saved order rather than
            // set as a whole list.
            for (int i = 0; i < categories.size(); i++) {
                Application.getInstance().addProductCategory(categories.get(i));
            }

            Application.getInstance().setShoppingCartCount(
                    inState.getInt(KEY_CART_COUNT));
            // onCreate later replaces this token with the one read from shared preferences.
            Application.getInstance().setToken(
                    inState.getString(KEY_TOKEN));

            Application
                    .getInstance()
                    .setShippingAddress(
                            (CustomerAddress) inState
                                    .getSerializable(KEY_SHIP_ADDRESS));
            Application
                    .getInstance()
                    .setBillingAddress(
                            (CustomerAddress) inState
                                    .getSerializable(KEY_BILL_ADDRESS));
            Application
                    .getInstance()
                    .setInvoiceAddress(
                            (CustomerAddress) inState
                                    .getSerializable(KEY_INVOICE_ADDRESS));

            Application.getInstance().setPreference(
                    (UserPreference) inState.getSerializable(KEY_PREFERENCE));

            // The province list comes back through a raw ArrayList cast, so its element type is
            // not checked here.
            Application.getInstance().setProvinces(
            		(ArrayList) inState.getSerializable(KEY_PROVINCE));
            
            Application.getInstance().setChannel(
            		inState.getString(KEY_CHANNEL));
        }
    }

    /**
     * Order matters here. Saved state goes into Application before super.onCreate, the Facebook
     * SDK is initialized before its CallbackManager and LoginManager are used, and the drawer
     * ratio is chosen before the drawer is sized at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        Log.d("FB", "Create");
        callbackManager = CallbackManager.Factory.create();
    // Login results reach this callback only when onActivityResult forwards them to
    // callbackManager; each of the three branches only writes to the log.
    LoginManager.getInstance().registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
                    Log.d("FB","Error: `~`");
					Log.d("FB", "Login success");
				}

				@Override
				public void onCancel() {
					Log.d("FB", "Cancel");
				}

				@Override
				public void onError(FacebookException exception) {
                    Log.d("FB","Error: o");
					Log.d("FB", "Error: " + exception.getMessage());
				}
			});

		// This tracker only writes to the log; it tracks until onDestroy stops it.
		mAccessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldtoken,
					AccessToken currentAccessToken) {
				// The change only produces a log line, and only when a current token exists after
				// it.
				if (AccessToken.getCurrentAccessToken() != null) {
					Log.d("FB", "Current token changed");
                }
			}
		};
        
        // Screens below the extra-large level give the drawer 80% of the width and larger ones
        // 60%; on a 1080-pixel-wide screen at a lower level the drawer becomes 864 pixels wide.
        int screenQualifier = getResources().getInteger(R.integer.screen_level);
        if (screenQualifier < Application.SCREEN_LEVEL_XLARGE) sideBarRatio = 0.8f;
        else sideBarRatio = 0.6f;
        super.onCreate(savedInstanceState);
        // Runs before the shared web service is set below, which is why checkOpenFromPush creates
        // its own connector.
        checkOpenFromPush(getIntent());

        imageLoader = new ImageLoader(this);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        // Registers this instance as the current activity; the shared preferences lookup below
        // goes through getActivity(), so this must come first.
        Application.getInstance().setActivity(this);
        InputFilterManager.loadDefaultFilters();

        SharedPreferences sharedPref = Application.getInstance().getActivity()
                .getSharedPreferences("com.dalbero.tvdcommerce",
                        Context.MODE_PRIVATE);
        // A missing token becomes the empty string; the log records only whether a token is
        // present, not its value.
        String storedToken = sharedPref.getString("token", "");
        Application.getInstance().writeLog(
                "MainActivity load token: " + (storedToken.length() > 0 ? "present" : "empty"));
        Application.getInstance().setToken(storedToken);

        // Later web-service calls in this activity go through Application's connector set here.
        Application.getInstance().setWebService(new WebServiceConnector(this));
        Application.getInstance().setLanguage("th");

        // Zero means there is no product to open, so the splash path runs.
        int productId = 0;

        // Each launch extra becomes a string entry, so an int extra such as 5 is stored as the
        // text 5 and a null value as the text null.
        Map<String, String> urlScheme = new HashMap<String, String>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Log.d("DevApp", "BundleX: " + key + ", " + value);
                urlScheme.put(key, value + "");
            }
        }
        Application.getInstance().setUrlScheme(urlScheme);

        // ViewProduct takes priority over Command; when both extras are present the command is not
        // read.
        if (getIntent().hasExtra("ViewProduct")) {
            productId = getIntent().getIntExtra("ViewProduct", 0);
        } else if (getIntent().hasExtra("Command")) {
            int command = getIntent().getIntExtra("Command", 0);
            if (command == TransparentActivity.COMMAND_SHOW_CHILD_AND_MOM)
                showChildAndMom = true;
        }

        Application.getInstance().writeLog("productId: " + productId);

        // With a product id no splash is added; the detail fragment appears only after both the
        // initialize call and the product load respond.
        if (productId != 0) {
            loadingProductId = productId;
            preSyncInitializeData();
        } else {
	        // After recreation the fragment manager restores its own fragments, so the splash is
	        // added only on a fresh start.
	        if (savedInstanceState == null) {
	            BaseFragment firstFragment = new SplashFragment();
	            ((SplashFragment) firstFragment).setDuration(getResources().getInteger(R.integer.splash_screen_duration));
	            setCurrentFragment(firstFragment);
	            getSupportFragmentManager().beginTransaction()
	                    .add(R.id.home_container, firstFragment).commit();
	        }
        }

        // The drawer fragment from the layout set above is handed to Application, whose open,
        // close and lock calls the rest of this class uses.
        NavigationDrawerFragment navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        Application.getInstance().setNavigationDrawerFragment(drawerLayout,
                navigationDrawer);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Width is screen width times sideBarRatio; setupNavigationDrawer repeats the same sizing
        // on every resume.
        LayoutParams navigatorParameters = navigationDrawer.getView()
                .getLayoutParams();
        navigatorParameters.width = (int) (size.x * sideBarRatio);
    }

    /**
     * When the intent is flagged IsNotification, reports the push id held by Application as opened
     * and ignores the response. A null intent or an unset flag does nothing.
     */
    private void checkOpenFromPush(Intent intent) {
        if (intent != null) {
            boolean fromNotification = intent.getBooleanExtra(
                    "IsNotification", false);
            writeLog("Notification :) : " + fromNotification);
            if (fromNotification) {

                long pushId = Application.getInstance().getPushId();
                writeLog("PushIDxx: " + pushId);

                WebServiceConnector webService = new WebServiceConnector(this);
                webService.updatePushStatus(pushId, Application.PUSH_STATUS_OPEN,
                        new OnWebServiceResponse() {
                            @Override
                            public void onResponse(WebServiceResponse response,
                                    Object data) {
                            }
                        });
            }
        }
    }

    /**
     * Handles intents delivered to the running activity. Extras become the same string map as in
     * onCreate but are passed to onOpenSchemeUrl instead of only being stored, and then the
     * push-open check runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Map<String, String> urlScheme = new HashMap<String, String>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                urlScheme.put(key, "" + value);
                Log.i("OnNewIntent", "Key: " + key + " Value: " + value);
            }
        }
        Application.getInstance().onOpenSchemeUrl(urlScheme);
        checkOpenFromPush(intent);
    }

    /**
     * Reads the app version and, when the service check passes, loads a cloud messaging
     * registration id before calling syncInitializeData. Without the service it calls
     * syncInitializeData at once with an empty id. With the service, the initialize call waits
     * inside the listener until the id is loaded.
     */
    private void preSyncInitializeData() {
        boolean serviceAvailable = GoogleServiceUtility
                .isServiceAvailable(Application.getInstance().getActivity(),
                        true);

        final String appVersion = getAppVersion();

        if (serviceAvailable) {
            CloudMessage cloudMessage = new CloudMessage(this, getSenderID(),
                    getVersionCode());
            cloudMessage.loadRegisterID(new CloudMessageListener() {
                @Override
                public void onRegisterIdLoaded(String regID) {
                    syncInitializeData(appVersion, regID);
                }
            });
        } else {
            syncInitializeData(appVersion, "");
        }
    }

    /**
     * Sends the version and cloud id to the initialize call, applies the response to Application,
     * and then loads the pending product when one was requested at launch.
     */
    private void syncInitializeData(String appVersion, String cloudId) {
        Application.getInstance().getWebService().setDisplayProgress(false);

        Application.getInstance()
                .getWebService()
                .initialize(appVersion, cloudId, new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response,
                            Object data) {
                        InitializeResponse initializeResponse = (InitializeResponse) data;
                        Application.getInstance().applyInitialize(
                                initializeResponse);

                        // The product is loaded only after applyInitialize has run, and only when
                        // onCreate stored a product id.
                        if (loadingProductId != 0) {
                            loadProduct();
                        }
                    }
                });
    }

    /**
     * Loads loadingProductId and adds its detail fragment with add rather than replace and with no
     * back-stack entry, because no splash was added on this launch path.
     */
    private void loadProduct() {
        Application
                .getInstance()
                .getWebService()
                .loadProduct(loadingProductId, new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response,
                            Object data) {
                        ProductResponse productResponse = (ProductResponse) data;
                        Product product = productResponse.getProduct();

                        BaseFragment fragment = ProductDetailFragment
                                .newInstance(product);
                        setCurrentFragment(fragment);
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.home_container, fragment).commit();
                    }
                });
    }
    
    /**
     * Reads category and special as decimal strings from the intent extras and searches products
     * with an empty keyword. It then replaces home_container with a list titled by the title extra
     * and closes the drawer. A missing or non-numeric extra makes Integer.parseInt throw before
     * any request is sent.
     */
    private void loadCategory(final Intent intent) {
        Application
    	.getInstance()
		.getWebService()
		.searchProducts("",Integer.parseInt(intent.getStringExtra("category")),Integer.parseInt(intent.getStringExtra("special")), new OnWebServiceResponse() {
			
			@Override
			public void onResponse(WebServiceResponse response, Object data) {
			    SearchProductResponse searchProductResponse = (SearchProductResponse) data;
			    
			    ProductListFragment openFragment = ProductListFragment.newInstance(intent.getStringExtra("title"),searchProductResponse.getProducts());
		        Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
		                .replace(R.id.home_container, openFragment).addToBackStack("MainActivity").commit();
			    Application.getInstance().closeNavigationDrawer();
			    
			}
		});
	}

    /**
     * The stored point data shows in the drawer only the next time setupNavigationDrawer runs, for
     * example on the next onResume.
     */
    public void setCustomerPoint(CustomerPointData data) {
        customerPoint = data;
    }

    /**
     * Rebuilds the whole drawer from Application state. It resizes the drawer, redraws the profile
     * icon and name when a preference exists, fills the point texts, inflates one row per product
     * category plus the fixed bottom rows, and wires the child and mom search panel. Containers
     * are cleared before rows are added, so the call on every resume does not duplicate rows. It
     * locks the drawer closed; onResume unlocks it right after.
     */
    public void setupNavigationDrawer() {
        NavigationDrawerFragment navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.hide();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final LayoutParams navigatorParameters = navigationDrawer.getView()
                .getLayoutParams();
        navigatorParameters.width = (int) (size.x * sideBarRatio);

        int screenQualifier = getResources()
                .getInteger(R.integer.screen_level);
        // Lower screen levels give the user icon a third of the drawer width, and normal and
        // larger levels a fifth; an 864-pixel drawer at normal level gets a 172-pixel icon, since
        // 864 × 0.2 = 172.8 is truncated.
        float userIconRatio = 0.33f;
        if (screenQualifier >= Application.SCREEN_LEVEL_NORMAL) userIconRatio = 0.2f;
        final int userIconSize = (int) (navigatorParameters.width * userIconRatio);

            final Application application = Application.getInstance();

            final UserPreference pref = application.getPreference();
            // Without a preference the icon container and name keep whatever an earlier call put
            // there.
            if (pref != null) {

                String picture = pref.getPicture();

                iconLayout = drawerLayout
                        .findViewById(R.id.user_icon_container);
                iconLayout.removeAllViews();

                profileImageView = new RoundedImageView(this);
                    profileImageView.setAdjustViewBounds(true);// resets view
                                                        // size

                    profileImageView.setImageResource(R.drawable.pic_profile);
                    // The default picture stays when the URL is null, empty or the literal text
                    // null; otherwise imageLoader loads the URL, with the default drawable passed
                    // along too.
                    if ((picture != null) && (picture.length() > 0) && (!picture.equals("null"))) {
                      imageLoader.loadImage(getBaseContext(), picture,
                              profileImageView, R.drawable.pic_profile);
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            userIconSize, userIconSize);
                    profileImageView.setLayoutParams(layoutParams);
                    // Tapping the icon opens the gallery picker with request code 1, which
                    // onActivityResult treats as a profile picture pick.
                    profileImageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            
                            startActivityForResult(photoPickerIntent, 1);
                        }
                    });

                    iconLayout.addView(profileImageView);

                    TextView userName = drawerLayout
                            .findViewById(R.id.user_name);

                    // An empty first name shows the fixed title text instead of first and last
                    // name joined by a space.
                    if (pref.getFirstName().length() > 0) {
                        userName.setText(pref.getFirstName() + " "
                                + pref.getLastName());
                    } else {
                        userName.setText("TVD momo Deal");
                    }

                }

            
            // Without point data the point views keep their last text; the expiry line joins month
            // text, year and expiring points with single spaces.
            if (customerPoint != null) {
                TextView totalPoint = drawerLayout
                        .findViewById(R.id.total_point);
                TextView time = drawerLayout
                        .findViewById(R.id.expire_time);
                totalPoint.setText(""
                        + Application.toMoneyText(customerPoint.getTotalPoint()));
                time.setText(customerPoint.getExpireMonthText() + " "
                        + customerPoint.getExpireYear() + " "
                        + customerPoint.getExpirePoint());
            }
            // Replaces any earlier drawer listener with one whose four callbacks are empty.
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerStateChanged(int newState) {
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }
            });

            Application.getInstance().setNavigationLock(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            ViewGroup container = drawerLayout
                    .findViewById(R.id.side_menu_container);
            container.removeAllViews();

            LayoutInflater inflater = getLayoutInflater();
            final View mainPanel = drawerLayout.findViewById(R.id.main_panel);
            final View momPanel = drawerLayout
                    .findViewById(R.id.child_mom_panel);

            // Rows follow the order of Application's category list; an empty list leaves only the
            // bottom rows and the child and mom panel.
            ArrayList<ProductCategory> categories = Application.getInstance()
                    .getProductCategories();
            
            for (int i = 0; i < categories.size(); i++) {
                final ProductCategory category = categories.get(i);

                View menuItem = inflater.inflate(R.layout.side_menu_item, null);
                ImageView icon = menuItem
                        .findViewById(R.id.category_icon);
                // Ids 1 through iconCategory.length use bundled icons at index id − 1, so id 1
                // uses index 0. Larger ids load a PNG from the icon URL with an s appended. This
                // branch relies on ids being at least 1.
                if (category.getId() <= Application.iconCategory.length) {
                    icon.setImageResource(Application.iconCategory[category.getId() - 1]);
                } else {
                    imageLoader.loadImagePNG(getBaseContext(),
                            category.getIconUrl() + "s", icon);
                }

                TextView name = menuItem
                        .findViewById(R.id.category_name);
                name.setText(category.getName());

                View panel = menuItem.findViewById(R.id.red_number_panel);
                // The count text below is still filled even though its badge panel is hidden here.
                panel.setVisibility(View.GONE);

                TextView categoryCount = menuItem
                        .findViewById(R.id.category_count);
                categoryCount.setText(category.getCount() + "");

                container.addView(menuItem);

                // The id goes in the default tag and the name under the text_key tag; the click
                // handlers read both back from the clicked view rather than from the loop
                // variables.
                menuItem.setTag(category.getId());
                menuItem.setTag(R.integer.text_key, category.getName());

                // category 11 opens the child & mom search panel instead of a product list
                if (category.getId() == 11) {
                    menuItem.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainPanel.setVisibility(View.GONE);
                            momPanel.setVisibility(View.VISIBLE);

                            TextView categoryName = momPanel
                                    .findViewById(R.id.category_name);
                            categoryName
                                    .setText((String) v.getTag(R.integer.text_key));
                        }
                    });

                } else {
                    // Other categories search with an empty keyword, the tagged id and special
                    // value 0. The result list then replaces home_container, is pushed on the back
                    // stack, and the drawer closes.
                    menuItem.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Application
                                    .getInstance()
                                    .getWebService()
                                    .searchProducts(
                                            "",
                                            (Integer) v.getTag(),
                                            0,
                                            new OnWebServiceResponse() {
                                                @Override
                                                public void onResponse(
                                                        WebServiceResponse response,
                                                        Object data) {
                                                    SearchProductResponse searchProductResponse = (SearchProductResponse) data;
                                                    
                                                    ProductListFragment openFragment = ProductListFragment.newInstance(category.getName(),searchProductResponse.getProducts());
									        		        		        Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
                                                            .replace(R.id.home_container, openFragment).addToBackStack(MainActivity.this.getClass().getName()).commit();
                                                    Application
                                                            .getInstance()
                                                            .closeNavigationDrawer();
                                                }
                                            });
                        }
                    });
                }

            }

            ViewGroup sideMenuBottom = drawerLayout
                    .findViewById(R.id.side_menu_bottom);
            sideMenuBottom.removeAllViews();

            // PROFILE bottom
            View menuItem = inflater.inflate(R.layout.side_menu_item, null);
            ImageView icon = menuItem
                    .findViewById(R.id.category_icon);
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_profilew));

            TextView name = menuItem.findViewById(R.id.category_name);
            name.setText("Profile");

            sideMenuBottom.addView(menuItem);

            menuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPreference pref = Application.getInstance()
                            .getPreference();
                    // Status 1 opens MemberAccessFragment and status 3 opens ProfileFragment. Any
                    // other status, or no preference yet, opens nothing, but the drawer still
                    // closes.
                    int status = pref != null ? pref.getStatus() : 0;
                    Application.getInstance().writeLog("Press Profile");
                    if (status == 1) {
                        Application
                                .getInstance()
                                .getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.home_container,
                                        new MemberAccessFragment())
                                .addToBackStack("MainActivity").commit();
                    } else if (status == 3) {
                        Application.getInstance().writeLog("PROFILE_FRAGMENT");
                        Application
                                .getInstance()
                                .getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.home_container,
                                        new ProfileFragment())
                                .addToBackStack("MainActivity").commit();
                    }
                      Application.getInstance().writeLog("End Profile : " + status);
                    Application.getInstance().closeNavigationDrawer();
                }
            });
            // END PROFILE BTN

            // Customer Support
            menuItem = inflater.inflate(R.layout.side_menu_item, null);
            icon = menuItem.findViewById(R.id.category_icon);
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_support));

            name = menuItem.findViewById(R.id.category_name);
            name.setText("Customer Support");

            sideMenuBottom.addView(menuItem);

            menuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewFragment fragment = WebViewFragment
                            .newInstance("Web/TVDSupport.aspx");
                    Application
                            .getInstance()
                            .getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.home_container, fragment)
                            .addToBackStack("MainActivity").commit();
                    Application.getInstance().closeNavigationDrawer();
                }
            });
            // END SUPPORT BTN

            // Build
            menuItem = inflater.inflate(R.layout.side_menu_item, null);
            icon = menuItem.findViewById(R.id.category_icon);
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.pic_profile));
            
            name = menuItem.findViewById(R.id.category_name);
            // A null installer package name appends Build to the version text; any other
            // installer, or an exception while asking, leaves the suffix empty. For a version name
            // v with no installer the row reads Version: vBuild, with no space.
            String versionType = "";
            try {
                PackageManager pm = getPackageManager();
                String installer = pm.getInstallerPackageName(getPackageName());
                if (installer != null)
                    versionType = "";
                else
                    versionType = "Build";
            } catch (Exception e) {

            }

            name.setText("Version: " + getAppVersion() + versionType);
            // The version row has no item background.
            menuItem.setBackgroundColor(Color.TRANSPARENT);
            sideMenuBottom.addView(menuItem);
            // END Build

            View specialBackBtn = drawerLayout
                    .findViewById(R.id.special_menu_back);
            specialBackBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainPanel.setVisibility(View.VISIBLE);
                    momPanel.setVisibility(View.GONE);
                }
            });

            View specialSearchBtn = drawerLayout
                    .findViewById(R.id.special_search);
            specialSearchBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox genderMale = drawerLayout
                            .findViewById(R.id.gender_man);
                    CheckBox genderFemale = drawerLayout
                            .findViewById(R.id.gender_woman);
                    CheckBox ageRange1 = drawerLayout
                            .findViewById(R.id.search_range1);
                    CheckBox ageRange2 = drawerLayout
                            .findViewById(R.id.search_range2);
                    CheckBox ageRange3 = drawerLayout
                            .findViewById(R.id.search_range3);
                    CheckBox ageRange4 = drawerLayout
                            .findViewById(R.id.search_range4);

                    // gender and age range are sent as bit flags
                    int gender = 0;
                    int ageRange = 0;
                    
                    // Male adds 1 and female adds 2, so both checked give 3. The four age boxes
                    // add 1, 2, 4 and 8, so ranges 1 and 3 give 5 and no box gives 0.
                    if (genderMale.isChecked())
                        gender += 1;
                    if (genderFemale.isChecked())
                        gender += 2;

                    if (ageRange1.isChecked())
                        ageRange += 1;
                    if (ageRange2.isChecked())
                        ageRange += 2;
                    if (ageRange3.isChecked())
                        ageRange += 4;
                    if (ageRange4.isChecked())
                        ageRange += 8;

                    // Sub-categories of category 11 for the chosen flags are stored in Application
                    // before ProductGroupListFragment replaces home_container and the drawer
                    // closes.
                    Application
                            .getInstance()
                            .getWebService()
                            .loadSubCategory(
                                    11, gender, ageRange,
                                    new OnWebServiceResponse() {
                                        @Override
                                        public void onResponse(
                                                WebServiceResponse response,
                                                Object data) {
                                            ProductCategoryResponse productCategoryResponse = (ProductCategoryResponse) data;
                                            Application
                                                    .getInstance()
                                                    .setSearchSubCategories(
                                                            productCategoryResponse
                                                                    .getCategories());

                                            ProductGroupListFragment fragment = new ProductGroupListFragment();

                                            Application.getInstance()
                                                    .getActivity()
                                                    .getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .replace(R.id.home_container, fragment)
                                                    .addToBackStack("MainActivity")
                                                    .commit();

                                            Application.getInstance()
                                                    .closeNavigationDrawer();
                                        }
                                    });
                }
            });

            TextView momBoyText = drawerLayout
                    .findViewById(R.id.category_count_m);
            TextView momGirlText = drawerLayout
                    .findViewById(R.id.category_count_f);
            TextView rangeText1 = drawerLayout
                    .findViewById(R.id.category_count1);
            TextView rangeText2 = drawerLayout
                    .findViewById(R.id.category_count2);
            TextView rangeText3 = drawerLayout
                    .findViewById(R.id.category_count3);
            TextView rangeText4 = drawerLayout
                    .findViewById(R.id.category_count4);

            // The child and mom counts come from Application and refresh only when this method
            // runs.
            momBoyText.setText("" + Application.getInstance().getMomBoyCount());
            momGirlText.setText("" + Application.getInstance().getMomGirlCount());
            rangeText1.setText("" + Application.getInstance().getAgeRange1Count());
            rangeText2.setText("" + Application.getInstance().getAgeRange2Count());
            rangeText3.setText("" + Application.getInstance().getAgeRange3Count());
            rangeText4.setText("" + Application.getInstance().getAgeRange4Count());

            // Nothing in this class clears the flag once onCreate sets it, so each call while it
            // is true shows the child and mom panel and opens the drawer.
            if (showChildAndMom) {
                mainPanel.setVisibility(View.GONE);
                momPanel.setVisibility(View.VISIBLE);

                Application.getInstance().openNavigationDrawer();

            } else {
                mainPanel.setVisibility(View.VISIBLE);
                momPanel.setVisibility(View.GONE);
            }

     }

    /**
     * Re-registers this activity with Application, rebuilds the drawer, which locks it closed, and
     * then unlocks it. The unlock must stay after setupNavigationDrawer, or the drawer stays
     * locked.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        Application.getInstance().setActivity(this);
        setupNavigationDrawer();
        Application.getInstance().setNavigationLock(
                DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    protected void onDestroy() {
        mAccessTokenTracker.stopTracking();
        super.onDestroy();
    }

    /**
     * Clears the image loader and dismisses any progress dialog as the activity leaves the
     * foreground; showProgressDialog creates a new dialog the next time it is called.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        imageLoader.clear();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Posts to the UI thread, so any thread may call it. It creates a full-screen translucent
     * dialog that back and outside touches cannot cancel when none exists, and otherwise shows the
     * existing one again.
     */
    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new Dialog(MainActivity.this,
                            android.R.style.Theme_Translucent_NoTitleBar);

                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.dialog_loading);

                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
            }
        });

    }

    /**
     * The null check runs on the calling thread and again on the UI thread, where dismissal and
     * clearing run, since an earlier hide or onPause may have cleared the dialog by then.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) return;
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
        }
    }

    /**
     * With back-stack entries, back is handed to the visible fragment's own onBackPressed. With
     * none, an exit confirmation is shown, and only a negative-button click runs the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            getVisibleFragment().onBackPressed();
        } else {
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) // EXIT
                    {
                        MainActivity.super.onBackPressed();
                    }
                }
            };
            Application
                    .getInstance()
                    .alert("alert_exit_confirm", "alert_button_ok",
                            "alert_button_cancel", dialogListener);
        }
    }

    /**
     * Returns the first non-null visible fragment in the manager's list order, cast to
     * BaseFragment, or null when none is visible.
     */
    public BaseFragment getVisibleFragment() {
        FragmentManager fragmentManager = MainActivity.this
                .getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible())
                return (BaseFragment) fragment;
        }
        return null;
    }

    /**
     * A null deal opens the deal instructions on the back stack; any other deal runs Application's
     * product search with -1, 0 and an empty keyword, and the deal itself is not passed on.
     */
    @Override
    public void onDealBannerTouch(BaseFragment sender, DealOfTheWeek deal) {
        if (deal == null) {
            Application
                    .getInstance()
                    .getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.home_container, new DealInstructionFragment())
                    .addToBackStack(getClass().getName()).commit();
        } else {
            Application.getInstance().searchProduct(sender, -1, 0, "");
        }

    }

    public String getSenderID() {
        return getResources().getString(R.string.cloud_sender_id);
    }

    /**
     * Returns the text 0 only when reading the package info throws; otherwise it returns the
     * package's versionName as given.
     */
    public String getAppVersion() {
        String result = "0";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            result = info.versionName;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Turns a failed package lookup into an unchecked RuntimeException instead of falling back to
     * a default.
     */
    public int getVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException exception) {
            throw new RuntimeException("Could not get package name: "
                    + exception);
        }
    }

    /**
     * Request code 1 with data is a profile picture pick: the image's file path is read from the
     * media store, then the image is cropped and scaled, shown on the drawer icon and uploaded.
     * Every other result, including a canceled pick with no data, goes to callbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("FB", ": request: " + requestCode + ", result: " + resultCode + ", data null " + (data == null));
       if(requestCode == 1 && data != null){
            Uri selectedImage = data.getData();
            // The DATA column holds the file path that resizeBitmap decodes.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // A null cursor skips both the preview and the upload.
            if ( cursor != null )
            {
            	cursor.moveToFirst();
            
            	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            	String picturePath = cursor.getString(columnIndex);
            	cursor.close();
            
            	final Bitmap bitmap = resizeBitmap(picturePath, 125, 125);
            	// A picture without a readable file leaves the profile as it is.
            	if (bitmap == null) return;
            
            	// The Handler uses the current thread's looper, so the icon update runs after this
            	// callback returns.
            	Handler handler = new Handler();
            	handler.post(new Runnable() {
            		@Override
            		public void run() {
            			profileImageView.setImageBitmap(bitmap);
            		}
            	});
            
            // The upload sends the same cropped bitmap as the preview and does not wait for the
            // posted update.
            Application.getInstance().getWebService().postFilev2(bitmap);
       }
       } else {
           Log.d("FB", "Woopse");
           // callbackManager returns false when it has no handler for this request code; that case
           // is only logged.
           if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {
               Log.d("FB", "callback: false");
           }
       }
    }
    
    /**
     * Decodes in two passes: bounds only, then pixels with a sample size. A 3000x2000 photo with a
     * 125x125 target gives min(24, 16) = 16, decodes to about 187x125, then is cropped to 125x125.
     * The decoder may round the sample size down to a power of two and treats values below 1 as 1,
     * so the size before the crop is only near the target. A file that does not decode gives
     * null.
     */
    public Bitmap resizeBitmap(String photoPath, int targetW, int targetH) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight; decodeFile returns no bitmap while
        // inJustDecodeBounds is true.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int scaleFactor = 1;
        if ((targetW > 0) || (targetH > 0)) {
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
        if (bitmap == null) return null;
        // crop to a square from the top-left corner
        if ( bitmap.getWidth() > bitmap.getHeight())
        	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight(), bitmap.getHeight());
        else
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getWidth());
        
        return bitmap;
    }

	/**
	 * Forwards each user interaction the activity sees to the fragment returned by
	 * getCurrentFragment.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		getCurrentFragment().onUserInteraction();
	}
}
