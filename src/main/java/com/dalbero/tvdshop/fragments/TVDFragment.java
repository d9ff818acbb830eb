/*
 * Base for shop screens that share a header bar, an image loader and navigation helpers. onResume
 * wires up the header: it sizes the search bar, sets handlers for the side menu, cart, search,
 * close, back and logo buttons, refreshes the cart badge and applies any pending back-button
 * state. headerState carries a back-button request made while no view exists (1 hide, 2 show)
 * through onSaveInstanceState and onCreateView into the next onResume, which applies it and resets
 * it to 0. The gotoShoppingCart overloads all lead to one method that loads the cart from the web
 * service and either refreshes the current CartFragment or opens a new one in the home container.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.library.BaseFragment;
import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.MainActivity;
import com.dalbero.tvdshop.OnPreLoadFragmentListener;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.CustomerAddressResponse;
import com.dalbero.tvdshop.webservice.data.SearchProductResponse;
import com.dalbero.tvdshop.webservice.data.ShoppingCartResponse;

public class TVDFragment extends BaseFragment {

    /**
     * Shared by subclasses through loadImage and getImageLoader; its clear() is called in both
     * onPause and onDestroy.
     */
    private ImageLoader imageLoader;

    public TVDFragment() {
        imageLoader = new ImageLoader(getActivity());
    }

    protected void loadImage(String url, ImageView imageView) {
        // The current activity is passed on each load rather than stored.
        imageLoader.loadImage(getActivity(), url, imageView);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public void onPause() {
        super.onPause();
        imageLoader.clear();
    }

    private static String KEY_HEADER_STATE = "HEADER_STATE";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_HEADER_STATE, headerState);
    }

    /**
     * Pending back-button request: 1 means hide and 2 means show. onResume treats 0 like 2 and
     * shows the back button.
     */
    private int headerState = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the pending header state is restored; this method returns null, so this class
        // builds no view of its own.
        if (savedInstanceState != null) {
            headerState = savedInstanceState.getInt(KEY_HEADER_STATE);
        }
        return null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Clear", "Image");
        imageLoader.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Header wiring happens only when a view exists and contains header_layout; otherwise
        // onResume does nothing beyond the superclass.
        if (getView() != null) {
            final View header = getView().findViewById(R.id.header_layout);

            View root = getView();

            root.setBackgroundColor(Color.WHITE);
            if (header != null) {
                final ViewGroup headerBar = header.findViewById(R.id.search_bar);
                // relayout
                final Point screenSize = getScreenSize();
                // The bar is scaled from a 750-wide design with height 97. For example, a 1080 px
                // screen gives a ratio of 1.44 and a height of (int) 139.68 = 139.
                float headerBarRatio = screenSize.x / 750f;
                headerBar.setLayoutParams(new LinearLayout.LayoutParams(screenSize.x, (int) (97f * headerBarRatio)));
                View sideMenuButton = header.findViewById(R.id.side_menu_button);
                sideMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("Navigation", "Open");
                        // The drawer is opened from a new thread that posts back to the UI thread.
                        // Any exception, such as getActivity() returning null once the fragment is
                        // detached, is only logged.
                        Thread th = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                public void run() {
                                                    Application.getInstance().openNavigationDrawer();
                                                }
                                            });
                                } catch (Exception ex) {
                                    Log.i("---", "Exception in thread");
                                }
                            }

                        };

                        th.start();
                    }
                });
                // shopping cart
                ImageView cartButton = header.findViewById(R.id.cart_button);
                cartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            BaseFragment fragment = activity.getVisibleFragment();
                            // The visible fragment is matched by simple class name. When it is
                            // ShoppingCartFragment, the callback pops the back stack just before
                            // the new cart fragment replaces it; in every other case the cart
                            // simply opens with a back-stack entry.
                            if (fragment == null)
                                gotoShoppingCart(true, false);
                            else if (fragment.getClass().getSimpleName().equals("ShoppingCartFragment")) {
                                gotoShoppingCart(true, false, new OnPreLoadFragmentListener() {
                                    @Override
                                    public void onPreLoadFragment() {
                                        getFragmentManager().popBackStack();
                                    }
                                });
                            } else {
                                gotoShoppingCart(true, false);
                            }
                        }
                    }
                });
                // search
                final EditText searchText = header.findViewById(R.id.search_text_box);
                final ImageView searchButton = header.findViewById(R.id.search_button);
                final View mainLogo = header.findViewById(R.id.main_logo);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainLogo.setVisibility(View.GONE);
                        ViewGroup searchBox = header.findViewById(R.id.search_box);

                        searchBox.setVisibility(View.VISIBLE);

                        searchButton.setVisibility(View.GONE);

                        // The search box takes 70% of the screen width, e.g. 756 px on a 1080 px
                        // screen, while the logo and search button are hidden.
                        searchBox.getLayoutParams().width = (int) (screenSize.x * 0.7f);
                        searchBox.requestFocus();

                        // show keyboard
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED opens the keyboard even though focus was only requested
                        // programmatically.
                        inputMethodManager.toggleSoftInputFromWindow(header.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    }
                });
                // close button
                ImageView closeButton = header.findViewById(R.id.close_btn);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainLogo.setVisibility(View.VISIBLE);

                        ViewGroup searchBox = header.findViewById(R.id.search_box);

                        searchBox.setVisibility(View.GONE);

                        searchButton.setVisibility(View.VISIBLE);
                        // The keyboard is hidden only when some view holds focus, because its
                        // window token is needed.
                        final View focusView = getActivity().getCurrentFocus();
                        if (focusView != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                        }

                    }
                });


                searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the Done action triggers a search, with both numeric arguments 0.
                        // The query is read again from the box when the response arrives and opens
                        // ProductListFragment with a back-stack entry. Returning false leaves the
                        // action unconsumed, so default editor handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            Application.getInstance().getWebService().searchProducts(searchText.getText().toString(), 0, 0, new OnWebServiceResponse() {
                                @Override
                                public void onResponse(WebServiceResponse response, Object data) {
                                    SearchProductResponse searchProductResponse = (SearchProductResponse) data;
                                    ProductListFragment openFragment = ProductListFragment.newInstance(searchText.getText().toString(), searchProductResponse.getProducts());
                                    replaceFragment(openFragment, R.id.home_container, true);
                                }
                            });

                        }
                        return false;
                    }
                });

                // back button
                View backButton = header.findViewById(R.id.back_button);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
                // The cart badge is refreshed on every resume so it reflects changes made on other
                // screens.
                onUpdateHeaderData();

                mainLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the logo always returns to the home fragment.
                        Application.getInstance().loadHomeFragment(TVDFragment.this);
                    }
                });

                // back label
                if (headerState == 1)
                    hideBackButton();
                else
                    showBackButton();

                // Reset so that a later resume without a new request shows the back button again.
                headerState = 0;
            }
        }
    }

    /**
     * The three addresses from the response are stored on the Application singleton before
     * AddressMenuFragment replaces the home container.
     */
    public void gotoAddressMenu(final boolean addToBackStack) {
        Application.getInstance().getWebService().loadCustomerAddress(new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                CustomerAddressResponse customerAddressResponse = (CustomerAddressResponse) data;
                Application.getInstance().setBillingAddress(customerAddressResponse.getBillingAddress());
                Application.getInstance().setShippingAddress(customerAddressResponse.getShippingAddress());
                Application.getInstance().setInvoiceAddress(customerAddressResponse.getInvoiceAddress());
                TVDFragment addressFragment = new AddressMenuFragment();
                replaceFragment(addressFragment, R.id.home_container, addToBackStack);
            }
        });
    }

    /**
     * Like the other short overloads, this one fills in defaults for the full version: null mode
     * and coupon, cartId -1 and amount 0.
     */
    public void gotoShoppingCart(boolean addToBackStack, boolean fixToNormal) {
        gotoShoppingCart(null, null, -1, 0, addToBackStack, null);
    }

    public void gotoShoppingCart(boolean addToBackStack, boolean fixToNormal, final OnPreLoadFragmentListener callback) {
        gotoShoppingCart(null, null, -1, 0, addToBackStack, callback);
    }

    public void gotoShoppingCart(String mode, boolean addToBackStack, final OnPreLoadFragmentListener callback) {
        gotoShoppingCart(mode, null, -1, 0, addToBackStack, callback);
    }

    public void gotoShoppingCart(String mode, String coupon, boolean addToBackStack, final OnPreLoadFragmentListener callback) {
        gotoShoppingCart(mode, coupon, -1, 0, addToBackStack, callback);
    }

    public void gotoShoppingCart(String mode, int cartId, boolean addToBackStack, final OnPreLoadFragmentListener callback) {
        gotoShoppingCart(mode, null, cartId, 0, addToBackStack, callback);
    }

    public void gotoShoppingCart(String mode, int cartId, int amount, boolean addToBackStack, final OnPreLoadFragmentListener callback) {
        gotoShoppingCart(mode, null, cartId, amount, addToBackStack, callback);
    }

    /**
     * If the current fragment is already a CartFragment, its data is swapped and its view rebuilt
     * in place, so neither the callback nor addToBackStack applies. Otherwise the callback runs
     * before a new CartFragment replaces the home container.
     */
    public void gotoShoppingCart(String mode, String coupon, int cartId, int amount, final boolean addToBackStack, final OnPreLoadFragmentListener callback) {
        Application.getInstance().getWebService().loadManageShoppingCart(mode, coupon, cartId, amount, new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                if (BaseFragment.getCurrentFragment() instanceof CartFragment) {
                    CartFragment cartFragment = (CartFragment) BaseFragment.getCurrentFragment();
                    cartFragment.setCartData((ShoppingCartResponse) data);
                    cartFragment.createView();
                } else {
                    TVDFragment cartFragment = CartFragment.newInstance((ShoppingCartResponse) data);
                    if (callback != null)
                        callback.onPreLoadFragment();
                    replaceFragment(cartFragment, R.id.home_container, addToBackStack);
                }
            }
        });
    }

    public void onUpdateHeaderData() {
        // The count comes from the Application singleton, not from the view.
        final int cartSize = Application.getInstance().getShoppingCartCount();
        onUpdateHeaderData(cartSize);
    }

    public void onUpdateHeaderData(int cartSize) {
        writeLog("onUpdateHeaderData: " + cartSize);
        View rootView = getView();
        if (rootView != null) {
            TextView cartSizeLabel = rootView.findViewById(R.id.cart_count);
            // A count of 0 hides the badge; any other value is shown as text, e.g. 3 becomes "3".
            // Nothing happens without a view.
            if (cartSize == 0) {
                cartSizeLabel.setVisibility(View.GONE);
            } else {
                cartSizeLabel.setVisibility(View.VISIBLE);
                cartSizeLabel.setText(cartSize + "");
            }
        }
    }

    public void showBackButton() {
        // With a view, the back button replaces the side-menu button in the header.
        View rootView = getView();
        // With no view, the request is stored as 2 for onResume to apply.
        if (rootView == null)
            headerState = 2;
        else {
            ViewGroup header = rootView.findViewById(R.id.header_layout);
            header.findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            header.findViewById(R.id.side_menu_button).setVisibility(View.GONE);
        }
    }

    public void hideBackButton() {
        // With a view, the side-menu button replaces the back button in the header.
        View rootView = getView();

        // With no view, the request is stored as 1 for onResume to apply.
        if (rootView == null)
            headerState = 1;
        else {
            ViewGroup header = rootView.findViewById(R.id.header_layout);
            header.findViewById(R.id.back_button).setVisibility(View.GONE);
            header.findViewById(R.id.side_menu_button).setVisibility(View.VISIBLE);
        }
    }

    public Point getScreenSize() {
        // Reads the display size of the attached activity in pixels, so it needs the fragment to
        // be attached.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    public boolean isTablet() {
        // Devices with a screen_level resource above 10 count as tablets; isPhone is the exact
        // complement, so exactly one of the two is true.
        return getResources().getInteger(R.integer.screen_level) > 10;
    }

    public boolean isPhone() {
        return getResources().getInteger(R.integer.screen_level) <= 10;
    }

    /**
     * Recursively clears background drawable callbacks and empties each ViewGroup after visiting
     * its children. AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException. Any exception during the walk is logged and stops it.
     */
    protected void unbindDrawables(View view) {

        try {
            if (view.getBackground() != null)
                view.getBackground().setCallback(null);
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            Log.d("Leak", "exception: " + e.getClass().getName() + " " + e.getMessage());
        }
    }
}
