/*
 * Shows one product's details: name, remark, a looping image pager with position bullets, an HTML
 * description, a generated specification table, stock status, option spinners that switch to a
 * sibling product, and a promotion spinner that drives the shown price. onCreateView reads the
 * serialized Product from the arguments, then binds views in setup, which also filters promotions
 * into finalEligible, and then wires every listener. Picking an option reaches gotoOtherProduct,
 * which loads another product from the web service and replaces this fragment with a new instance.
 * Buying and pricing both read finalEligible by the promotion spinner's position, so that list and
 * the spinner's adapter must keep the same order.
 */
package com.dalbero.tvdshop.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.adapters.ColorOptionAdapter;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.ProductOption;
import com.dalbero.tvdshop.data.PromotionOption;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.AddCartResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;

import java.util.ArrayList;

public class ProductDetailFragment extends TVDFragment {
    /**
     * Bundle key under which newInstance stores the Product and loadArguments reads it back.
     */
    private static final String KEY_PRODUCT = "product";

    /**
     * Set only by loadArguments. Almost every other method reads it, so onCreateView must call
     * loadArguments before anything else.
     */
    private Product product;

    /**
     * Mode values passed to buyItem, which only compares them for equality to choose what happens
     * after a successful addCart.
     */
    private static final int BUYNOW = 0;
    private static final int ADDCART = 2;

    private View rootView;
    private TextView productName;
    private ImageView addCart;
    private ImageView wishIcon;
    private View optionPanel;
    private Spinner option1;
    private Spinner option2;
    private TextView productWarranty;
    private View buyNow;
    /**
     * Toggled by gotoOtherProduct, and set to true on each onCreateView. Calls to gotoOtherProduct
     * therefore alternate: the first call after creation only clears the flag, the next one acts
     * and sets it again, and so on.
     */
    private boolean isFirstTime;
    private ScrollView mainScroll;
    private View bottomAnchor;
    private WebView webView;
    private WebView webViewProductSpecification;
    private ViewPager pager;
    private Spinner promotionSpinner;
    private TextView productTotalPriceDc;
    private TextView productTotalPrice;
    private TextView productDisplayPriceDc;
    private TextView productPricePercentageDc;

    /**
     * Bullet views and drawables, one bullet per picture, switched by the pager's page-change
     * listener.
     */
    public ViewGroup bulletPanel;
    public ImageView[] bulletImage;
    public Drawable bulletOn;
    public Drawable bulletOff;

    /**
     * Puts the product into the argument bundle rather than a field, so it comes back through
     * loadArguments when the fragment is recreated. putSerializable requires Product to be
     * Serializable.
     */
    public static ProductDetailFragment newInstance(Product product) {
        ProductDetailFragment fragment = new ProductDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_PRODUCT,product);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Throws when the fragment was built through the bare constructor without arguments being set,
     * as newInstance does.
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args == null) throw new RuntimeException(getClass().getName() + " arguments is null");
        product = (Product)args.getSerializable(KEY_PRODUCT);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. State
     * arrives only through the arguments.
     */
    public ProductDetailFragment() {
    }

    /**
     * Holds the last selected page index plus one. onPageScrollStateChanged compares it with 1 to
     * tell that page 0 was reached by a swipe.
     */
    private int lastPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadArguments();

        // ratio scales sizes from a 750-unit-wide design to the real screen width. For example,
        // 1080 px gives 1.44, so the pager height below becomes (int)(1.44 * 804) = 1157 px.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float ratio = size.x / 750f;

        rootView = inflater.inflate(R.layout.fragment_product_detail, container, false);
        isFirstTime = true;

        Application.getInstance().writeLog("ProductFragment onCreate");
        showBackButton();

        setup(rootView);

        Application.getInstance().getText("currency");

        writeLog("PRODUCT ID: " + product.getId());

        bulletOn = getResources().getDrawable(R.drawable.dot);
        bulletOff = getResources().getDrawable(R.drawable.dot_gray);

        // One bullet per picture. With no pictures the array is empty, and no bullets are added or
        // lit.
        bulletImage = new ImageView[product.getPictures().length];

        int bulletSize;
        float scale = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams bulletParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bullet size is 7 dp converted to pixels, e.g. 21 px at density 3. setMargins takes
        // raw pixels, so the 10 px gap does not scale with density.
        bulletSize = (int) (7 * scale);
        bulletParams.width = bulletSize;
        bulletParams.height = bulletSize;
        bulletParams.setMargins(10, 0, 0, 0);
        for (int i = 0; i < bulletImage.length; i++) {
            bulletImage[i] = new ImageView(getActivity());
            bulletImage[i].setLayoutParams(bulletParams);
            bulletPanel.addView(bulletImage[i]);
        }

        // Shows the remark after a fixed prefix, or removes the view from the layout when the
        // remark is empty. getRemark must not return null.
        if (product.getRemark().length() > 0) {
            productWarranty.setText("หมายเหตุ: " + product.getRemark());
        } else {
            productWarranty.setVisibility(View.GONE);
        }

        productName.setText(product.getName());

        // Options come in two shapes. In a flat list, each top-level option is itself a product.
        // In a grouped list, each group holds sub-options that are products. Only the first group
        // is checked to decide the shape.
        if (product.getOptions().size() > 0) {
            int groupIndex = 0;
            int subOptionIndex = 0;
            if (product.getOptions().get(0).getOptions().size() == 0) {
                // Finds the position of the current product in the flat list. The spinner is
                // widened to the full screen width only when a match is found. With no match, the
                // index stays 0.
                for (int i = 0; i < product.getOptions().size(); i++) {
                    if (product.getId() == product.getOptions().get(i).getProductId()) {
                        groupIndex = i;
                        option1.getLayoutParams().width = size.x;
                        break;
                    }

                }
            } else {
                // The break leaves only the inner loop, so the outer loop keeps scanning. If the
                // product id appears in several groups, the last match wins. With no match, both
                // indexes stay 0.
                for (int i = 0; i < product.getOptions().size(); i++) {
                    ProductOption opt = product.getOptions().get(i);
                    for (int j = 0; j < opt.getOptions().size(); j++) {
                        if (product.getId() == opt.getOptions().get(j).getProductId()) {
                            groupIndex = i;
                            subOptionIndex = j;
                            break;
                        }
                    }
                }
            }
            // These are captured for the option1 listener, which reselects this sub-option when this
            // product's group is chosen again, and the first sub-option of any other group.
            final int option2Index = subOptionIndex;
            final int option1Index = groupIndex;
            optionPanel.setVisibility(View.VISIBLE);

            option1.setVisibility(View.VISIBLE);
            // A "#" in the first option's text switches option1 to ColorOptionAdapter. Otherwise
            // the options are plain text labels in the platform's dropdown layout.
            if (product.getOptions().get(0).getText().contains("#")) {
                ColorOptionAdapter colorOptionAdapter = new ColorOptionAdapter(this, product.getOptions());
                option1.setAdapter(colorOptionAdapter);
            } else {
                String[] options = new String[product.getOptions().size()];
                for (int i = 0; i < options.length; i++) {
                    options[i] = product.getOptions().get(i).getText();
                }
                ArrayAdapter<String> options1Adapter =
                        new ArrayAdapter<>
                                (getActivity(), android.R.layout.simple_spinner_dropdown_item, options);
                option1.setAdapter(options1Adapter);
            }
            option1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
                    // Each time a group is chosen, option2's adapter and listener are rebuilt from
                    // that group's sub-options, and the chosen position is stored in Application.
                    final ArrayList<ProductOption> options2 = product.getOptions().get(position).getOptions();

                    Application.getInstance().setOption1(position);

                    if (options2.size() > 0) {
                        option2.setVisibility(View.VISIBLE);

                        if (options2.get(0).getText().contains("#")) {
                            ColorOptionAdapter colorOptionAdapter = new ColorOptionAdapter(ProductDetailFragment.this, options2);
                            option2.setAdapter(colorOptionAdapter);
                        } else {
                            String[] options = new String[options2.size()];
                            for (int k = 0; k < options.length; k++) {
                                options[k] = options2.get(k).getText();
                            }
                            ArrayAdapter<String> options2Adapter =
                                    new ArrayAdapter<String>
                                            (getActivity(), android.R.layout.simple_spinner_dropdown_item, options);
                            option2.setAdapter(options2Adapter);
                        }
                        option2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int subPosition, long l) {
                                // Stores the sub-option position in Application, then asks to move
                                // to the product it maps to. gotoOtherProduct ignores the request
                                // when the id is the current product's.
                                Application.getInstance().setOption2(subPosition);
                                gotoOtherProduct(options2.get(subPosition).getProductId());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // Reselects this product's sub-option when its own group is chosen, and
                        // the first one otherwise. For example, with the product at group 2,
                        // sub-option 1: choosing group 2 selects 1, and choosing group 0 selects
                        // 0.
                        if (options2.size() > 0)
                            option2.setSelection(position == option1Index ? option2Index : 0);
                    } else {
                        // In the flat shape the chosen group is itself a product, so it is passed
                        // to gotoOtherProduct directly.
                        gotoOtherProduct(product.getOptions().get(position).getProductId());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            if (product.getOptions().size() > 0) {
                // Selecting groupIndex starts the option1 listener chain that ends in
                // gotoOtherProduct.
                option1.setSelection(groupIndex);
            }
        }

        // onResume loads the description again, because onPause replaces this page.
        webView.loadData(product.getDescription(), "text/html; charset=utf-8", "UTF-8");

        // Joins the non-empty measures. Width 10, height 20, depth 5 and unit cm give "10 x 20 x 5
        // cm". An empty width with height 20 gives " x 20". None of the getters may return null.
        String dimension = "";
        if (product.getWidth().length() > 0) dimension = "" + product.getWidth();
        if (product.getHeight().length() > 0) dimension += " x " + product.getHeight();
        if (product.getDepth().length() > 0) dimension += " x " + product.getDepth();
        if (product.getUnitSize().length() > 0) dimension += " " + product.getUnitSize();

        // Builds a three-row table of dimension, weight and warranty on a grey page. Its
        // onPageFinished reports the body height back through the MyApp bridge.
        webViewProductSpecification.loadData("<html><body style='background-color:#eeeeee'>" +
                "ข้อมูลสินค้า" +
                "<table border='1' style='width:100%;border:1px solid black;border-collapse: collapse'>" +
                "<tr><td valign='top' width='45%'>คว" +
                "ามสูง</td><td>" + dimension + "</td></tr>" +
                "<tr><td valign='top'>น้ำหนัก</td><td>" + product.getWeight() + "</td></tr>" +
                "<tr><td valign='top'>การรับประกันสินค้า</td><td>" + product.getWarranty() + "</td></tr>" +
                "</table>" +
                "</body></html>", "text/html; charset=utf-8", "UTF-8");
        // The table is hidden only when all three values are empty.
        if(dimension.isEmpty() && product.getWeight().isEmpty() && product.getWarranty().isEmpty())
            webViewProductSpecification.setVisibility(View.GONE);

        // The pager spans the full screen width, and its height is 804 design units scaled by
        // ratio.
        pager = rootView.findViewById(R.id.product_image_pager);
        pager.getLayoutParams().width = size.x;
        pager.getLayoutParams().height = (int)(ratio * 804);

        // The adapter adds a padding page at each end, so the page count is the picture count plus
        // 2.
        ImagePagerAdapter imgAdapter = new ImagePagerAdapter(getChildFragmentManager(), product.getPictures(), this);
        pager.setAdapter(imgAdapter);
        lastPager = 0;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int index) {
                // Maps the page to a bullet the same way getItem maps a page to a picture. With 3
                // pictures, page 0 lights bullet 2, pages 1 to 3 light bullets 0 to 2, and page 4
                // lights bullet 0.
                for (int i = 0; i < bulletImage.length; i++) {
                    bulletImage[i].setImageDrawable(bulletOff);
                }
                if (bulletImage.length != 0) {
                    int bullet;
                    if (index == 0) {
                        bullet = bulletImage.length - 1;
                    } else {
                        bullet = ((index - 1) % bulletImage.length);
                    }
                    bulletImage [bullet].setImageDrawable(bulletOn);
                }
                // lastPager receives index + 1, so a value of 1 means page 0 was the last one
                // selected.
                int position = index + 1;

                Application.getInstance().writeLog("position: " + position);
                lastPager = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Application.getInstance().writeLog("state: " + state);
                // The jump happens only after the swipe has settled.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Wrap around between the padding pages at both ends
                    final int current = pager.getCurrentItem();
                    // last is the index of the final real picture page. With 3 pictures, the count
                    // is 5 and last is 3. Settling on page 0 jumps to 3, and settling on page 4
                    // jumps to 1. Neither jump is animated, so the pages appear to loop.
                    final int last = pager.getAdapter().getCount() - 2;
                    if (current == 0 && lastPager == 1) {
                        pager.setCurrentItem(last,false);
                    } else if (current > last) {
                        pager.setCurrentItem(1,false);
                    }
                }
            }
        });

        // Initial bullet state. Bullet 0 matches page 1, which is the first real picture, selected
        // next.
        for (int i = 0; i < bulletImage.length; i++) {
            bulletImage[i].setImageDrawable(bulletOff);
        }

        if (bulletImage.length > 0)
            bulletImage [0].setImageDrawable(bulletOn);
        // Starts on page 1, not page 0, so the padding page on the left is reachable by swiping
        // backwards.
        pager.setCurrentItem(1);

        TextView outOfStock = rootView.findViewById(R.id.out_of_stock);
        // An unavailable product only dims the buttons. buyItem itself returns early for it, so
        // clicks have no effect. The in-stock colour is an opaque green given as ARGB.
        if (!product.getAvailable()) {
            addCart.setAlpha(0.5f);
            buyNow.setAlpha(0.5f);
            outOfStock.setText("สินค้าหมด");
            outOfStock.setTextColor(Color.RED);
        } else {
            outOfStock.setText("สินค้าพร้อมส่ง");
            outOfStock.setTextColor(0xFF39B54A);
        }

        addCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyItem(ADDCART);
            }
        });
        buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyItem(BUYNOW);
            }
        });
        wishIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the toggle to the server first, then flips the icon from the callback.
                Application.getInstance().getWebService().updateWishListItem(product.getId(), new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        // The local flag flips only when the server accepted the change.
                        if (response.isSuccess()) {
                            product.setWish(!product.getWish());
                            updateWishListIcon();
                        }
                    }
                });
            }
        });

        bottomAnchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting delays the scroll until the queued layout work has run. The anchor then
                // slides down by its own height, out of view.
                mainScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        mainScroll.fullScroll(View.FOCUS_DOWN);
                        bottomAnchor.animate().translationY(bottomAnchor.getMeasuredHeight()).setDuration(500);
                    }
                });

            }
        });

        // The anchor is shown only while the scroll view is at its very top, and is slid away at
        // any other offset.
        mainScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mainScroll.getScrollY() == 0) {
                    bottomAnchor.animate().translationY(0);
                } else {
                    bottomAnchor.animate().translationY(bottomAnchor.getMeasuredHeight());
                }
            }
        });

        // Brings the wish icon, the promotion spinner height and the price in line with the loaded
        // product before the view is returned.
        updateWishListIcon();

        resizeSpinnerUI();

        calculatePrice();

        return rootView;
    }

    /**
     * Amount and subscription are fixed at 1, matching the filter in updatePromotionSpinner.
     * Spinner position -1, meaning no items, sends promotion id 0. Any other position indexes
     * finalEligible, which is valid because the spinner's labels were built from that list in the
     * same order.
     */
    private void buyItem(final int mode) {
        if (!product.getAvailable()) return;

        int amount = 1;
        int subscription = 1;
        int promotionPosition = promotionSpinner.getSelectedItemPosition();
        int promotionId;
        if (promotionPosition < 0) {
            promotionId = 0;
        } else {
            promotionId = finalEligible.get(promotionPosition).getId();
        }
        Application.getInstance().getWebService().
                addCart(product.getId(), amount, subscription, promotionId, new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        // On success, buy-now opens the shopping cart, while add-to-cart shows an
                        // alert and sets the cart badge to the regular plus special cart counts
                        // before refreshing the header. DATA_NOT_FOUND and every other status each
                        // get their own alert.
                        if (response.getStatusId() == WebServiceConnector.SUCCESS) {
                            if (mode == BUYNOW) {
                                gotoShoppingCart(true, false);
                            }
                            if (mode == ADDCART) {
                                Application.getInstance().alert("alert_add_cart", "alert_button_ok");
                                AddCartResponse addCartResponse = (AddCartResponse) data;
                                Application.getInstance().setShoppingCartCount(addCartResponse.getShoppingCartCount()+addCartResponse.getSpecialCartCount());
                                onUpdateHeaderData();
                            }
                        } else if (response.getStatusId() == WebServiceConnector.DATA_NOT_FOUND) {
                            alert(Application.getInstance().getText("alert_header"), "ไม่พบสินค้าหรือโปรโมชั่นที่เลือก", "ตกลง");
                        } else {
                            alert(Application.getInstance().getText("alert_header"), "ไม่สามารถทำรายการได้ในขณะนี้กรุณาลองใหม่ภายหลัง", "ตกลง");
                        }
                    }
                });
    }

    /**
     * Binds every view field, so it must run before any other method touches them. It ends by
     * filling the promotion spinner, which makes finalEligible ready before calculatePrice and
     * buyItem read it.
     */
    private void setup(final View rootView) {
        mainScroll = rootView.findViewById(R.id.product_view);
        productName = rootView.findViewById(R.id.product_name);
        addCart = rootView.findViewById(R.id.add_cart_button);
        wishIcon = rootView.findViewById(R.id.wish_list_button);
        optionPanel = rootView.findViewById(R.id.product_option_panel);
        option1 = rootView.findViewById(R.id.product_option_1);
        option2 = rootView.findViewById(R.id.product_option_2);
        productWarranty = rootView.findViewById(R.id.product_warranty);
        buyNow = rootView.findViewById(R.id.buy_now_button);
        bulletPanel = rootView.findViewById(R.id.image_bullet_panel);
        bottomAnchor = rootView.findViewById(R.id.bottom_anchor);
        promotionSpinner = rootView.findViewById(R.id.promotion_spinner);
        productTotalPrice = rootView.findViewById(R.id.product_total_price);
        productPricePercentageDc = rootView.findViewById(R.id.product_price_percentage_dc);
        productDisplayPriceDc = rootView.findViewById(R.id.product_display_price_dc);
        productTotalPriceDc = rootView.findViewById(R.id.product_total_price_dc);


        webView = rootView.findViewById(R.id.web_detail);
        final WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on for the description page, and the fragment is exposed to it
        // under the name MyApp.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
            }
        });
        webView.addJavascriptInterface(this, "MyApp");


        webViewProductSpecification = rootView.findViewById(R.id.web_product_spec);
        webViewProductSpecification.setWebChromeClient(new WebChromeClient());
        webViewProductSpecification.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the specification page has loaded, runs script in it that calls
                // MyApp.resize with view id 2 and the page body's height.
                webViewProductSpecification.loadUrl("javascript:MyApp.resize(2, document.body.getBoundingClientRect().height)");
                super.onPageFinished(view, url);
            }
        });
        webViewProductSpecification.addJavascriptInterface(this, "MyApp");


        // A single listener shared by selection views. It only reacts to the promotion spinner, by
        // recomputing the shown price.
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent == promotionSpinner) {
                    calculatePrice();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // The listener is attached before updatePromotionSpinner sets the adapter, so selections
        // made after the adapter is in place reach calculatePrice.
        promotionSpinner.setOnItemSelectedListener(itemSelectedListener);
        updatePromotionSpinner();
    }

    /**
     * Height equals screen width divided by the base width, times a per-level factor. For
     * screen_level 10 or below and 1080 px: 1080 / 750 * 150 = 216 px. Above 10 and 1536 px: 1536
     * / 768 * 90 = 180 px.
     */
    private void resizeSpinnerUI(){
        int width;
        int marginPromotionSpinner;
        float baseWidth;
        if (getResources().getInteger(R.integer.screen_level) > 10) {
            marginPromotionSpinner = 90;
            baseWidth = 768f;
        } else {
            marginPromotionSpinner = 150;
            baseWidth = 750f;
        }
        width = getScreenSize().x;

        promotionSpinner.getLayoutParams().height = (int) ((width / baseWidth) * marginPromotionSpinner);
    }

    /**
     * Starts from the plain price, with all discount views hidden, and switches to the discount
     * views only when a selected promotion has a discount type. The price is the integer part of
     * the product price times an amount fixed at 1.
     */
    private void calculatePrice() {
        writeLog("CalculatePrice1");
        float promotionPrice = 0;
        int promotionPosition = promotionSpinner.getSelectedItemPosition();
        int amount = 1;
        int price = product.getPrice().intValue() * amount;
        productTotalPrice.setText(Application.toMoneyText(price));

        productTotalPrice.setVisibility(View.VISIBLE);
        productPricePercentageDc.setVisibility(View.GONE);
        productDisplayPriceDc.setVisibility(View.GONE);
        productTotalPriceDc.setVisibility(View.GONE);
        if (price != 0) {
            // promotionPosition is -1 when the spinner has no items, which leaves the plain
            // price showing.
            if (promotionPosition >= 0 && promotionPosition < product.getPromotionOptions().size()) {
                PromotionOption option = finalEligible.get(promotionPosition);
                if (!option.getDiscountType().isEmpty()) {
                    // "D" and "M" take the discount as a fixed amount, and "P" as a percent of the
                    // price. Any other non-empty type leaves the discount at 0. For example, price
                    // 1000 with P 15 gives 150 off, a total of 850, and a saving of 15%.
                    if (option.getDiscountType().equals("D") || option.getDiscountType().equals("M")) {
                        promotionPrice = option.getDiscount();
                    } else if (option.getDiscountType().equals("P")) {
                        promotionPrice = option.getDiscount() * price / 100f;
                    }
                    promotionPrice = Math.round(promotionPrice);
                    productTotalPriceDc.setText(Application.toMoneyText(price - (int) promotionPrice));
                    productDisplayPriceDc.setText(Application.toMoneyText(price));
                    productDisplayPriceDc.setPaintFlags(productDisplayPriceDc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    // sumPromotion equals the rounded discount. The percent is derived from it,
                    // e.g. 120 off 999 gives round(12.01) = 12. For "P" types, the configured
                    // percent is shown instead.
                    int sumPromotion = price - (price - (int) promotionPrice);
                    int percent = Math.round((promotionPrice * 100) / price);
                    if (option.getDiscountType().equals("P")) {
                        percent = option.getDiscount();
                    }
                    productPricePercentageDc.setText("ประหยัดถึง " + percent + "% (" + Application.toMoneyText(sumPromotion) + ")");

                    productTotalPrice.setVisibility(View.GONE);
                    productPricePercentageDc.setVisibility(View.VISIBLE);
                    productDisplayPriceDc.setVisibility(View.VISIBLE);
                    productTotalPriceDc.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A zero price shows a fixed label instead of a money value, and no promotion is
            // applied.
            productTotalPrice.setText("ไม่ระบุ");
        }
        writeLog("CalculatePrice2");
    }

    /**
     * Rebuilt by updatePromotionSpinner. Its order is the spinner's item order, and buyItem and
     * calculatePrice both index it by spinner position.
     */
    ArrayList<PromotionOption> finalEligible;

    /**
     * Works in two passes. The first keeps the promotions whose amount and subscription
     * requirements are met. The second reduces them by key bitmask, so that no kept key is a
     * strict subset of another kept key. The spinner then shows the survivors in list order, or is
     * hidden when there are none.
     */
    private void updatePromotionSpinner() {
        writeLog("HEY");
        ArrayList<PromotionOption> primaryEligible = new ArrayList<>();
        finalEligible = new ArrayList<>();

        int amount = 1;
        int subscription = 1;
        writeLog("amount: " + amount + " subscription: " + subscription);
        writeLog("getPromotionOptions: " + product.getPromotionOptions().size());
        for (int i = 0, n = product.getPromotionOptions().size(); i < n; i++) {
            PromotionOption option = product.getPromotionOptions().get(i);
            writeLog("Option Discount: " + option.getDiscount() + " Option amount: " + option.getAmount() + " subscription: " + option.getSubscription() + " -> " + option.getText());
            // amount and subscription are fixed at 1, the same values buyItem sends, so only
            // promotions needing at most one item and one subscription pass.
            if (amount >= option.getAmount() && subscription >= option.getSubscription()) {
                primaryEligible.add(option);
            }
        }
        writeLog("primaryEligible: " + primaryEligible.size());

        // Keep only the best promotion per key group, by key coverage and priority
        for (int i = 0; i < primaryEligible.size(); i++) {
            PromotionOption opt = primaryEligible.get(i);
            boolean keep = true;

            // Scans the kept list from the end, so remove(j) shifts only entries that have already
            // been checked.
            for (int j = finalEligible.size() - 1; j >= 0; j--) {
                PromotionOption keptOption = finalEligible.get(j);
                // Drops opt when its key is a strict subset of a kept key. For example, kept 0b011
                // and opt 0b001: 1 & 3 == 1, so opt is dropped. Keys with no subset relation, such
                // as 0b001 and 0b010, are both kept.
                if (opt.getKey() != keptOption.getKey() && (opt.getKey() & keptOption.getKey()) == opt.getKey()) {
                    keep = false;
                    break;
                }

                // When keptOption's key bits all lie within opt's, including equal keys, the larger
                // key wins. On equal keys the higher priority wins, and equal key with equal
                // priority keeps both.
                if ((opt.getKey() & keptOption.getKey()) == keptOption.getKey()) {
                    if ((opt.getKey() < keptOption.getKey()) ||
                            (opt.getKey() == keptOption.getKey() && opt.getPriority() < keptOption.getPriority())) {
                        keep = false;
                        break;
                    } else if ((opt.getKey() > keptOption.getKey()) ||
                            (opt.getKey() == keptOption.getKey() && opt.getPriority() > keptOption.getPriority())) {
                        // A kept option whose key is a strict subset of opt's key is removed. For
                        // example, opt 0b111 and kept 0b011: 7 & 3 == 3 and 7 > 3, so 0b011 goes.
                        finalEligible.remove(j);
                    }
                }
            }
            if (keep) finalEligible.add(opt);
        }
        writeLog("finalEligible: " + finalEligible.size());
        // The labels follow finalEligible's order exactly, which is what lets buyItem and
        // calculatePrice map a spinner position back to a promotion.
        String[] promotions = new String[finalEligible.size()];
        for (int i = 0; i < finalEligible.size(); i++) {
            PromotionOption option = finalEligible.get(i);
            promotions[i] = option.getText();
        }

        if(promotions.length > 0){
            promotionSpinner.setVisibility(View.VISIBLE);
        }else{
            promotionSpinner.setVisibility(View.GONE);
        }
        ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<>
                        (getActivity(), R.layout.spinner_bigger_text, promotions);
        promotionSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Every second call since creation acts: it loads the product with the given id and replaces
     * this fragment with a fresh instance inside home_container. The new instance again ignores
     * its own first call. An id equal to the current product's loads nothing, but still flips the
     * flag.
     */
    private void gotoOtherProduct(int id) {
        if(isFirstTime){
            isFirstTime = false;
        }else{
            Application.getInstance().writeLog("Not first time " + id + ", " + product.getId());
            isFirstTime = true;
            if (id != product.getId()) {
                Application.getInstance().getWebService().loadProduct(id, new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        ProductResponse productResponse = (ProductResponse) data;
                        Product product = productResponse.getProduct();
                        ProductDetailFragment fragment = ProductDetailFragment.newInstance(product);
                        replaceFragment(fragment, R.id.home_container, false);
                    }
                });
            }
        }
    }


    /**
     * Shows the active icon at full opacity or the plain icon at 0.8 alpha, from the product's
     * current wish flag.
     */
    private void updateWishListIcon() {
        if (product.getWish()) {
            wishIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_wishlist_active));
            wishIcon.setAlpha(1f);
        } else {
            wishIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_wishlist));
            wishIcon.setAlpha(.8f);
        }
    }

    /**
     * Callable from page script through the MyApp bridge. Since API 17, the annotation is what
     * makes a method reachable from JavaScript.
     */
    @JavascriptInterface
    public void resize(int viewID, float height) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replacing the description page stops its content while paused. onResume loads the
        // description again.
        webView.loadUrl("about:blank");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the description that onPause swapped for a blank page.
        webView.loadData(product.getDescription(), "text/html; charset=utf-8", "UTF-8");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the whole inflated view tree to unbindDrawables after the superclass teardown.
        unbindDrawables(rootView);
    }

    /**
     * Supplies picture pages with one padding page at each end, which lets the owning fragment's
     * listener wrap between the ends. It keeps the fragment only to reach its image loader.
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private String[] images;
        private ProductDetailFragment fragment;

        public ImagePagerAdapter(FragmentManager fm, String[] images, ProductDetailFragment fragment) {
            super(fm);
            this.images = images;
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            // With 3 pictures this gives 5 pages. With none it gives 2 pages, each showing a null
            // image.
            return images.length + 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment imageFragment;
            if(images.length ==0){
                imageFragment = ImageDetailFragment.newInstance(null, fragment.getImageLoader());
            }else{
                Application.getInstance().writeLog("ImagePagerAdapter getItem: "+ position);
                int index;
                // Page 0 shows the last picture, and pages 1 to n show pictures 0 to n-1. Page n+1
                // wraps to (n) % n = 0, the first picture, so both padding pages match where the
                // listener jumps to.
                if(position == 0){
                    index = images.length - 1;
                }else{
                    index = (position - 1) % images.length;
                }
                imageFragment = ImageDetailFragment.newInstance(images[index], fragment.getImageLoader());
            }
            return imageFragment;
        }
    }
}
