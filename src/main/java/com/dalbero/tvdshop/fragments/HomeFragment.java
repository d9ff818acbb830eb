/*
 * Builds the shop's home screen from data handed in through the fragment arguments: a top image
 * slider, deal, famous and news sub banners with coupons, product rows, a looping category pager
 * with one product list per chosen category, "more" rows, a bottom menu and an optional news web
 * view. newInstance packs every value into a Bundle. onCreateView must call loadArguments and then
 * onRestoreInstanceState before any populate method, because those methods read the list fields
 * and screenSize. The populate methods scale their layouts to the screen width and register
 * sub-banner views in bannerItemCollection, which startBannerAnimation cross-fades on a 5 second
 * Handler loop. A second Handler slides the category pager; onPause cancels that slide and clears
 * fragmentEnable so the banner loop posts no further ticks.
 */
package com.dalbero.tvdshop.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.dalbero.library.BaseFragment;
import com.dalbero.library.ViewWrapper;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.DealTimerManager;
import com.dalbero.tvdshop.HomeCategoryAdapter;
import com.dalbero.tvdshop.MainActivity;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.adapters.HomeDealAdapter;
import com.dalbero.tvdshop.adapters.HomeDealAdapter2;
import com.dalbero.tvdshop.adapters.ProductAdapter;
import com.dalbero.tvdshop.adapters.ProductClickListener;
import com.dalbero.tvdshop.data.CouponHint;
import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.DealOfTheWeek;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.SPMNewsData;
import com.dalbero.tvdshop.data.ShelfItem;
import com.dalbero.tvdshop.fragments.pager.DealAdapter;
import com.dalbero.tvdshop.fragments.pager.DealFragment;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;
import com.dalbero.tvdshop.webservice.data.SearchProductResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

public class HomeFragment extends TVDFragment implements DealFragment.OnDealTouchListener, BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    /**
     * Bundle keys under which newInstance stores the arguments and loadArguments reads them back;
     * KEY_SINCE_TIME is also written to the saved instance state.
     */
    private static final String KEY_MAX_DISCOUNT = "max_discount";
    private static final String KEY_CUSTOMER_POINT = "cus_point";
    private static final String KEY_PROFILE_PICTURE = "profile_picture";
    private static final String KEY_BANNERS = "banners";
    private static final String KEY_DEAL_BANNERS = "deal_banners";
    private static final String KEY_DEALS = "deals";
    private static final String KEY_DEAL_COUPON = "deal_coupon";
    private static final String KEY_FAMOUS = "famous";
    private static final String KEY_FAMOUS_COUPON = "famous_coupon";
    private static final String KEY_NEWS = "news";
    private static final String KEY_NEWS_COUPON = "news_coupon";
    private static final String KEY_CATES = "cates";
    private static final String KEY_SINCE_TIME = "since_time";
    private static final String KEY_DEAL_BUY = "deal_buy";
    private static final String KEY_FAMOUS_BUY = "famous_buy";
    private static final String KEY_PRODUCTS_COUNT = "products_count";
    private static final String KEY_NEWS_LINKS = "news_links";
    /**
     * Seconds between automatic deal pager slides in startDealPagerTimer; a slide fires when the
     * elapsed whole seconds are a multiple of this value.
     */
    private static final int DEAL_SLIDE_INTERVAL = 8; //second

    /**
     * Section data copied out of the arguments by loadArguments; onCreateView builds the deal,
     * famous and news sections only when their list is non-empty, and an empty banners list gives
     * a slider with no slides.
     */
    private ArrayList<ShelfItem> banners;
    private ArrayList<ShelfItem> dealBanners;
    private ArrayList<Product> deals;
    private ArrayList<Product> famous;
    private ArrayList<Product> news;
    /**
     * Product lists per category, indexed by a chosen category's 1-based position minus one.
     */
    private ArrayList<ArrayList<Product>> cates;
    private ArrayList<SPMNewsData> newsLinks;
    private CouponHint dealCoupon;
    private CouponHint famousCoupon;
    private CouponHint newsCoupon;
    /**
     * Shown as text: dealBuy in the deal banner, famousBuy in the famous banner, newsMaxPercent in
     * the news circle.
     */
    private int dealBuy;
    private int famousBuy;
    private int newsMaxPercent;
    private CustomerPointData customerPoint;
    private String profilePicture;
    /**
     * Counts shown on the deal, famous and news "more" rows, read at indexes 0, 1 and 2.
     */
    private ArrayList<Integer> productsCount;
    /**
     * Set by onRestoreInstanceState from getScreenSize; its x is the base for every
     * width-proportional size in this class.
     */
    private Point screenSize;
    /**
     * System.nanoTime() taken in newInstance and carried through saved state; every
     * DealTimerManager and the DealAdapter count from it.
     */
    private long sinceTime;

    private Handler headerTimer;
    private ScrollView scroll;
    /**
     * The looping category pager, advanced by handler and updateRunnable.
     */
    private ViewPager pager;
    private View header;

    private int previousScrollY;

    private ViewGroup newsView;

    /**
     * Deal pager state used by populateDealItems and startDealPagerTimer; dealPager is looked up
     * from the same cate_pager id as pager.
     */
    private ViewPager dealPager;
    private Handler dealPagerTimer;
    private DealAdapter dealAdapter;

    /**
     * Extra logo scale: 1 above screen level 10, otherwise 0.9.
     */
    private float logoRatio;
    /**
     * True while an automatic category slide is pending; a drag sets it false so the next page
     * selection posts the slide again.
     */
    private Boolean timing;

    /**
     * The news circle and the image beneath it; startBannerAnimation fades the image whenever it
     * fades the circle.
     */
    private View newsCircle;
    private View newsShopShop;

    /**
     * Elapsed second of the last deal slide, so that only one slide happens per interval.
     */
    private int dealSlideSecond;
    /**
     * Page index the next automatic slide moves to; onPageSelected keeps it at the selected page
     * plus one.
     */
    private int lastPager;
    /**
     * One product-list view per chosen category, stacked in cates_main; cateList[i] belongs to
     * pager page i+1.
     */
    private ViewGroup[] cateList;
    private int cateSize;

    private HorizontalScrollView categoryView;
    /**
     * catesDetail holds all categories from the application; catesPre holds the chosen ones as
     * 1-based positions into catesDetail and cates.
     */
    private ArrayList<ProductCategory> catesDetail;
    private ArrayList<Integer> catesPre;
    private HomeFragmentListener listener;

    /**
     * Groups of views that startBannerAnimation cross-fades; the deal, famous and news sub banners
     * each add one group.
     */
    private ArrayList<ArrayList<View>> bannerItemCollection;
    private Handler bannerItemTimer;
    /**
     * Tick counter whose value modulo a group's size selects the visible item of that group.
     */
    private int bannerTimeCounter;

    /**
     * True from onCreateView until onPause and again after onResume; while it is false the banner
     * animation stops posting ticks.
     */
    private boolean fragmentEnable;
    /**
     * handler runs only updateRunnable, so clearing all of its callbacks cancels just the category
     * slide.
     */
    private Handler handler;
    private Runnable updateRunnable;

    private View rootView;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    private ViewTreeObserver.OnScrollChangedListener scrollChangeListener;

    /**
     * Stores every argument in one Bundle. The only value computed here is the start time from
     * System.nanoTime(), which later anchors every deal countdown built from sinceTime. Lists go
     * in with putSerializable, so their element types must be Serializable for the arguments to
     * survive being saved.
     */
    public static HomeFragment newInstance(
            ArrayList<ShelfItem> banners,
            ArrayList<ShelfItem> dealBanners,
            ArrayList<Product> deals,
            ArrayList<Product> famous,
            ArrayList<Product> news,
            ArrayList<ArrayList<Product>> cates,
            CouponHint dealCoupon,
            CouponHint famousCoupon,
            CouponHint newsCoupon,
            int totalDealBuy,
            int totalFamousBuy,
            int totalDiscountPercent,
            CustomerPointData customerPoint,
            String profilePicture,
            ArrayList<Integer> productsCount,
            ArrayList<SPMNewsData> newsLinks) {
        HomeFragment instance = new HomeFragment();
        writeLog("HomeFragment newInstance");

        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_BANNERS, banners);
        bundle.putSerializable(KEY_DEAL_BANNERS, dealBanners);
        bundle.putSerializable(KEY_DEALS, deals);
        bundle.putSerializable(KEY_FAMOUS, famous);
        bundle.putSerializable(KEY_NEWS, news);
        bundle.putSerializable(KEY_CATES, cates);
        bundle.putSerializable(KEY_DEAL_COUPON, dealCoupon);
        bundle.putSerializable(KEY_FAMOUS_COUPON, famousCoupon);
        bundle.putSerializable(KEY_NEWS_COUPON, newsCoupon);
        bundle.putInt(KEY_DEAL_BUY, totalDealBuy);
        bundle.putInt(KEY_FAMOUS_BUY, totalFamousBuy);
        bundle.putInt(KEY_MAX_DISCOUNT, totalDiscountPercent);
        bundle.putLong(KEY_SINCE_TIME, System.nanoTime());
        bundle.putSerializable(KEY_CUSTOMER_POINT, customerPoint);
        bundle.putString(KEY_PROFILE_PICTURE, profilePicture);
        bundle.putIntegerArrayList(KEY_PRODUCTS_COUNT, productsCount);
        bundle.putSerializable(KEY_NEWS_LINKS, newsLinks);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Copies each Bundle value back into its field with unchecked casts, and throws when no
     * arguments were set, for example when the fragment was built without newInstance. Missing
     * ints and the long come back as 0.
     */
    public void loadArguments() {
        Bundle bundle = getArguments();
        if (bundle == null)
            throw new RuntimeException("Home arguments is null");

        banners = (ArrayList<ShelfItem>) bundle.getSerializable(KEY_BANNERS);
        dealBanners = (ArrayList<ShelfItem>) bundle.getSerializable(KEY_DEAL_BANNERS);
        deals = (ArrayList<Product>) bundle.getSerializable(KEY_DEALS);
        famous = (ArrayList<Product>) bundle.getSerializable(KEY_FAMOUS);
        news = (ArrayList<Product>) bundle.getSerializable(KEY_NEWS);
        cates = (ArrayList<ArrayList<Product>>) bundle.getSerializable(KEY_CATES);
        dealCoupon = (CouponHint) bundle.getSerializable(KEY_DEAL_COUPON);
        famousCoupon = (CouponHint) bundle.getSerializable(KEY_FAMOUS_COUPON);
        newsCoupon = (CouponHint) bundle.getSerializable(KEY_NEWS_COUPON);
        sinceTime = bundle.getLong(KEY_SINCE_TIME);
        dealBuy = bundle.getInt(KEY_DEAL_BUY);
        famousBuy = bundle.getInt(KEY_FAMOUS_BUY);
        newsMaxPercent = bundle.getInt(KEY_MAX_DISCOUNT);
        customerPoint = (CustomerPointData) bundle.getSerializable(KEY_CUSTOMER_POINT);
        profilePicture = bundle.getString(KEY_PROFILE_PICTURE);
        productsCount = bundle.getIntegerArrayList(KEY_PRODUCTS_COUNT);
        newsLinks = (ArrayList<SPMNewsData>) bundle.getSerializable(KEY_NEWS_LINKS);

        // Clearing the stored news links means a later call on the same arguments, as when the
        // view is created again, reads null, and onCreateView then skips createNews.
        bundle.putSerializable(KEY_NEWS_LINKS, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement HomeFragmentListener, otherwise this cast throws
        // ClassCastException at attach time; onDealTouch forwards through this reference.
        listener = (HomeFragmentListener) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the start time is saved, because all other content comes back from the arguments.
        // Keeping sinceTime lets deal timers continue from the original start instead of
        // restarting when the fragment is recreated.
        outState.putLong(KEY_SINCE_TIME, sinceTime);
    }

    /**
     * Called from onCreateView. screenSize is filled here, so this must run before any method that
     * divides screenSize.x. A saved start time replaces the one just read from the arguments.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        screenSize = getScreenSize();
        if(savedInstanceState != null) {
            sinceTime = savedInstanceState.getLong(KEY_SINCE_TIME);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_shelf, container, false);
        header = rootView.findViewById(R.id.header_layout);

        // Order matters: the populate calls below read the list fields set by loadArguments and
        // the screenSize set by onRestoreInstanceState, and would meet null fields if either ran
        // later.
        loadArguments();
        onRestoreInstanceState(savedInstanceState);
        hideBackButton();
        if(Application.getInstance().getPreference() !=null)
            Application.getInstance().getPreference().setPicture(profilePicture);

        // The host is also cast to MainActivity here, besides the listener cast in onAttach; it
        // gets the customer points before its navigation drawer is set up.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setCustomerPoint(customerPoint);
        mainActivity.setupNavigationDrawer();

        // fragmentEnable and bannerItemCollection must be ready before the sub-banner methods run,
        // since those methods append their fading views to the collection.
        fragmentEnable = true;
        bannerItemCollection = new ArrayList<>();
        bannerTimeCounter = 0;

        // screen_level is a resource integer; above 10 it selects the wider-screen formulas used
        // throughout this class and full-size logos, otherwise logos are drawn at 90%.
        float screenLevel = getResources().getInteger(R.integer.screen_level);
        if(screenLevel > 10)
            logoRatio = 1f;
        else
            logoRatio = 0.9f;

        // The first deal banner fills the image at the top. The list below is built with left 0,
        // which shows the remaining deal banners through HomeDealAdapter2 rather than the deals
        // list passed in.
        if (dealBanners.size() > 0) {
            populateDealBanner2(rootView, R.id.sub_dealbanner_deal_container);
            populateProductListFragment(rootView, R.id.dealbanner_product_list_container, deals, 0, 0, 0);
        }

        //Menu 1:
        if (deals.size() > 0) {
            // Deal section: banner, then deals through HomeDealAdapter (left 1), then a "more" row
            // that searches with category -1 and special 0 and shows productsCount[0].
            populateDealBanner(rootView, R.id.sub_banner_deal_container, R.drawable.sub_banner_pink,
                    R.drawable.discount_cupon_deal_of_the_week);

            populateProductListFragment(rootView, R.id.deal_product_list_container, deals, 1, 0,0);
            populateMoreView(rootView, R.id.deal_product_list_container, R.drawable.bg_gradient_pink, -1, 0, "", productsCount.get(0));
        }

        //Menu 2:
        if (famous.size() > 0) {
            // Famous section: the list starts at position 1 because populateFamousBanner already
            // shows famous.get(0) inside the banner; the "more" row uses productsCount[1].
            populateFamousBanner(rootView, R.id.sub_banner_famous_container, R.drawable.sub_banner_blue,
                    R.drawable.discount_cupon_poppular_item);

            populateProductListFragment(rootView, R.id.famous_product_list_container, famous, 2, 1, 1);
            populateMoreView(rootView, R.id.famous_product_list_container, R.drawable.bg_gradient_blue, 1, 1, "", productsCount.get(1));
        }

        //Menu 3:
        if (news.size() > 0) {
            // News section: rows through ProductAdapter from position 0 and a "more" row with
            // productsCount[2], so productsCount needs an entry at index 2 whenever news is
            // non-empty.
            populateNewsSubBanner(rootView, R.id.sub_banner_news_container, R.drawable.sub_banner_green);
            populateProductListFragment(rootView, R.id.news_product_list_container, news, 2, 1, 0);
            populateMoreView(rootView, R.id.news_product_list_container, R.drawable.bg_gradient_green, 2, 1, "", productsCount.get(2));
        }

        //Menu other:
        catesDetail = Application.getInstance().getProductCategories();
        writeLog("load pref");
        catesPre = Application.getInstance().getPreference().getCategories();

        cateSize = catesPre.size();
        int pagerHeight=0;

        // The pager height uses the same width-proportional formula as the sub banners. Example: a
        // 1080 px wide screen at level 10 or below gives (1080/750)*248 = 357 px; a 768 px wide
        // screen above level 10 gives 149 px.
        if (screenLevel > 10) {
            pagerHeight = (int) ((screenSize.x / 768f) * 149);
        } else {
            pagerHeight = (int) ((screenSize.x / 750f) * 248);
        }

        pager = rootView.findViewById(R.id.cate_pager);
        pager.getLayoutParams().width = screenSize.x;
        pager.getLayoutParams().height = pagerHeight;

        // The code below treats pages 0 and count-1 as wrap-around pads and pages 1 to count-2 as
        // real, so the pager starts on page 1 and lastPager points at it.
        HomeCategoryAdapter categoryAdapter = new HomeCategoryAdapter(getChildFragmentManager(), cateSize,catesDetail,catesPre);
        pager.setAdapter(categoryAdapter);
        pager.setCurrentItem(1, false);
        lastPager = 1;

        // Only the first list starts visible; onPageSelected later shows the list whose index
        // equals the page minus one.
        cateList = new ViewGroup[cateSize];

        if(cateSize!=0){
            for(int index=0 ; index < cateSize; index++) {
                ViewGroup cateContainer = rootView.findViewById(R.id.cates_main);
                ViewGroup cateListView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_cate_list, null);
                cateContainer.addView(cateListView);
                // The loop index becomes the view id so the populate methods, which look
                // containers up by id from rootView, can find this list; these ids therefore run
                // from 0 to cateSize-1.
                cateListView.setId(index);

                // A chosen category gets product rows only when its 1-based position and the loop
                // index both fall inside cates; the "more" row is added either way. Example:
                // catesPre [3, 1] with cates of size 2 gives no rows for the first list (2 is not
                // below 2) and cates[0] rows for the second.
                if(catesPre.get(index)-1 < cates.size()){
                    if((index) < cates.size()){
                        populateProductListFragment(rootView, cateListView.getId(), cates.get(catesPre.get(index)-1), 2, 1, 0);
                    }
                }

                // The 8-argument populateMoreView with flag false searches by the category's id
                // and titles the result list with its name; every catesPre value must also be a
                // valid 1-based position in catesDetail or get throws.
                populateMoreView(rootView, cateListView.getId(), R.drawable.bg_gradient_vio, catesDetail.get(catesPre.get(index)-1).getId(), 0, catesDetail.get(catesPre.get(index)-1).getName(), catesDetail.get(catesPre.get(index)-1).getCount(),false);
                if(index!=0)
                    cateListView.setVisibility(View.INVISIBLE);

                cateList[index] = cateListView;
            }
        }

        // The all-products row shows the sum of every category's count. Example: counts 12, 5 and
        // 30 give 47.
        int productCount = 0;
        for (int i = 0; i < catesDetail.size(); i++) {
            productCount = productCount + catesDetail.get(i).getCount();
        }

        // flag true turns this row into the all-products entry that opens ChooseCategoryFragment;
        // category 1 makes the icon lookup use index 0, and the flag branch hides that icon
        // afterwards.
        populateMoreView(rootView, R.id.all_products, R.drawable.bg_gradient_orange, 1, 0, null,productCount,true);
        populateBottomMenu(rootView);

        final ImageView btnUpTop = rootView.findViewById(R.id.btn_up_top);
        // updateRunnable moves the pager and posts itself again every 5000 ms.
        // setCurrentItem(lastPager++) moves to lastPager and then increments it, while
        // onPageSelected resets lastPager to the selected page plus one, so each tick moves one
        // page forward. Example: selecting page 2 sets lastPager to 3, and the next tick shows
        // page 3.
        handler = new Handler();
        updateRunnable = (new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(lastPager++, true);
                handler.postDelayed(updateRunnable, 5000);
            }
        });

        // The first tick is scheduled here; timing records that one is pending so onPageSelected
        // does not post a second one.
        handler.postDelayed(updateRunnable, 5000);
        timing = true;

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Application.getInstance().writeLog("PAGER position: " + position + "  LAST2 : " + lastPager);
                lastPager = position + 1;

                int lastReal=pager.getAdapter().getCount() - 2;

                Application.getInstance().writeLog("Page LAST REAL :"+lastReal);

                if (position == 0 && lastPager == 1) {
                    pager.setCurrentItem(lastReal, false);
                } else if (position > lastReal) {
                    pager.setCurrentItem(1, false);
                }else{
                    // Only on a real page are all lists hidden and made transparent, so the
                    // matching one below can fade in over 500 ms from zero.
                    for(int index=0 ; index < cateSize; index++) {
                        cateList[index].setVisibility(View.INVISIBLE);
                        cateList[index].setAlpha(0.0f);
                    }
                }

                // Page 1 shows cateList[0], page 2 shows cateList[1], and so on.
                for (int index = 0; index < cateSize; index++) {
                    if (position - 1 == index) {
                        cateList[index].setVisibility(View.VISIBLE);
                        cateList[index].animate().alpha(1.0f).setDuration(500);
                    }
                }

                // After a drag cancelled the slide, the next page selection restarts it with a
                // fresh 5000 ms delay.
                if (!timing) {
                    handler.postDelayed(updateRunnable, 5000);
                    timing = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (ViewPager.SCROLL_STATE_SETTLING == state) {
                    Application.getInstance().writeLog("SCROLL_STATE_SETTLING: " + lastPager);
                }
                // Dragging stops the automatic slide: removeCallbacksAndMessages(null) drops every
                // pending updateRunnable on this handler, and timing false lets onPageSelected
                // restart it.
                if (ViewPager.SCROLL_STATE_DRAGGING == state) {
                    timing = false;
                    handler.removeCallbacksAndMessages(null);
                    Application.getInstance().writeLog("SCROLL_STATE_DRAGGING: " + lastPager);
                }
                if (ViewPager.SCROLL_STATE_IDLE == state) {
                    Application.getInstance().writeLog("SCROLL_STATE_IDLE: " + lastPager);
                }
            }
        });

        headerTimer = new Handler();
        previousScrollY = 0;

        new Runnable() {
            @Override
            public void run() {
                while(fragmentEnable) {
                    final int currentY = scroll.getScrollY();
                    final int deltaY = currentY - previousScrollY;
                    writeLog("currentY: " + currentY + " previous: " + previousScrollY);
                    if (currentY < previousScrollY) {
                        headerTimer.post(new Runnable() {
                            @Override
                            public void run() {
                                int offset = currentY > 0 ? 0 : currentY;
                                header.animate().translationY(offset);
                            }
                        });
                    } else if (currentY > previousScrollY) {
                        headerTimer.post(new Runnable() {
                            @Override
                            public void run() {
                                int offset = -currentY;
                                int min = -header.getLayoutParams().height;
                                if (offset < min)
                                    offset = min;
                                header.animate().translationY(offset);
                            }
                        });
                    }

                    previousScrollY = currentY;

                    try { Thread.sleep(0); } catch(Exception ex) {}
                }
            }
        };

        // scroll is only looked up here; onResume and onPause add and remove the listener below on
        // it, so bottom detection runs only while the fragment is resumed.
        scroll = rootView.findViewById(R.id.home_scroll);
        scrollChangeListener = new ViewTreeObserver.OnScrollChangedListener(){
            @Override
            public void onScrollChanged() {
                // Show the "back to top" button only when scrolled to the very bottom
                View view = scroll.getChildAt(scroll.getChildCount() - 1);
                // diff is the distance between the content's bottom edge and the viewport's
                // bottom. Example: child bottom 3000, scroll height 1800 and scrollY 1200 give 0
                // and show the button; scrollY 1199 gives 1 and hides it.
                int diff = (view.getBottom() - (scroll.getHeight() + scroll.getScrollY()));

                if (diff == 0) {
                    btnUpTop.setVisibility(View.VISIBLE);
                } else if(diff != 0) {
                    btnUpTop.setVisibility(View.GONE);
                }
            }
        };

        btnUpTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scroll.smoothScrollTo(0, 0);
            }
        });

        // createBanner reads banners and screenSize, both set above.
        createBanner(rootView);

        // Only the first news link is loaded, and createNews is the only place that makes the news
        // layout visible.
        if (newsLinks != null && newsLinks.size() > 0) {
            SPMNewsData newsData = newsLinks.get(0);
            createNews(newsData.getLink());
        }
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unbindDrawables(rootView);
    }

    @Override
    public void onResume() {
        // The scroll listener is added on each resume and removed on each pause, so one
        // registration exists at a time. On the first resume after onCreateView fragmentEnable is
        // already true, so the slide posted there is not posted twice; startBannerAnimation is not
        // restarted here.
        super.onResume();
        hideBackButton();
        scroll.getViewTreeObserver().addOnScrollChangedListener(scrollChangeListener);
        // A pause stopped the category slide; it starts again when the same view comes back.
        if (!fragmentEnable) {
            fragmentEnable = true;
            handler.postDelayed(updateRunnable, 5000);
        }
    }

    @Override
    public void onPause() {
        // Clearing fragmentEnable stops startBannerAnimation from posting its next tick, and
        // removing all callbacks cancels the pending category slide; onResume restarts only the
        // slide.
        super.onPause();
        scroll.getViewTreeObserver().removeOnScrollChangedListener(scrollChangeListener);
        fragmentEnable = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Adds the bottom menu to home_root and gives its three buttons equal widths of a third of a
     * slightly narrowed screen. Example: 1080 px below screen level 20 gives 1080*0.948/3 = 341 px
     * each; at level 20 or more the factor 0.975 gives 351 px.
     */
    private void populateBottomMenu(View rootView) {
        ViewGroup menuContainer = rootView.findViewById(R.id.home_root);
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_bottom_menu, null);
        menuContainer.addView(menuView);

        float screenRatio = 0;
        if(getResources().getInteger(R.integer.screen_level)<20){
            screenRatio = screenSize.x * 0.948f / 3f;
        }else{
            screenRatio = screenSize.x * 0.975f / 3f;
        }

        ImageView btnToturial = menuView.findViewById(R.id.btnToturial);
        ImageView btnProfile = menuView.findViewById(R.id.btnProfile);
        ImageView btnCustomer = menuView.findViewById(R.id.btnCustomer);

        btnToturial.getLayoutParams().width = (int) screenRatio;
        btnProfile.getLayoutParams().width = (int) screenRatio;
        btnCustomer.getLayoutParams().width = (int) screenRatio;

        btnToturial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        // The tutorial URL carries the os flag, the session token, the web service
                        // UID and the screen level as query values; each menu button pushes its
                        // page onto the back stack under the name "MainActivity".
                        WebViewFragment fragment = WebViewFragment.newInstance("/Web/Instruction.aspx?os=2" +
                                "&token=" + Application.getInstance().getToken()+
                                "&uid=" + Application.getInstance().getWebService().getUID() +
                                "&device-screen=" + Application.getInstance().getActivity().getResources().getInteger(R.integer.screen_level));

                        Application.getInstance().getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.home_container, fragment)
                                .addToBackStack("MainActivity")
                                .commit();
            }
        });

        btnCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        WebViewFragment fragment = WebViewFragment.newInstance("Web/TVDSupport.aspx");
                        Application.getInstance().getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.home_container, fragment)
                                .addToBackStack("MainActivity")
                                .commit();

            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Profile opens a fragment by account status: 1 opens MemberAccessFragment, 3
                // opens ProfileFragment, and any other status only writes the log lines.
                int status=Application.getInstance().getPreference().getStatus();
                Application.getInstance().writeLog("Press Profile");
                if(status==1){
                    Application.getInstance().getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.home_container, new MemberAccessFragment())
                            .addToBackStack("MainActivity")
                            .commit();
                }else if(status==3){
                    Application.getInstance().writeLog("PROFILE_FRAGMENT");
                    Application.getInstance().getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.home_container, new ProfileFragment())
                            .addToBackStack("MainActivity")
                            .commit();
                }

                Application.getInstance().writeLog("End Profile : "+status);
            }
        });
    }

    /**
     * Appends a "more" row to the container. category is used as a 1-based index into
     * Application.iconCategory, so it must be at least 1 and within that array, and, when flag is
     * false, as the category id sent to searchProducts.
     */
    private void populateMoreView(View rootView, int containerId, int backgroundId, final int category, final int special, final String keyword, int countProduct, boolean flag) {
        ViewGroup moreContainer = rootView.findViewById(containerId);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_more_view, null);
        moreContainer.addView(moreView);

        FrameLayout btnMore = moreView.findViewById(R.id.background);
        TextView subjectText = moreView.findViewById(R.id.text_subject);
        TextView amountText = moreView.findViewById(R.id.amount_text);
        ImageView logoCate = moreView.findViewById(R.id.logo_cate);

        btnMore.setBackgroundResource(backgroundId);

        logoCate.setVisibility(View.VISIBLE);
        amountText.setVisibility(View.VISIBLE);

        logoCate.setImageResource(Application.iconCategory[category - 1]);
        // The count is shown inside brackets followed by the label text.
        amountText.setText(" ( " + countProduct + " รายการ )");

        // flag true makes this the all-products row: the icon is hidden, the subject text is
        // replaced, and a tap opens ChooseCategoryFragment without any web request.
        if(flag){
            logoCate.setVisibility(View.GONE);
            subjectText.setText("ดูสินค้าทุกรายการ");

            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChooseCategoryFragment fragment = ChooseCategoryFragment.newInstance();

                    Application.getInstance().getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.home_container, fragment)
                            .addToBackStack("MainActivity")
                            .commit();

                }
            });
        }else{
            // With flag false a tap searches by category with empty text and 0, casts the response
            // data to SearchProductResponse, shows the results titled with keyword and closes the
            // navigation drawer.
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Application.getInstance().getWebService().searchProducts("", category, 0, new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object data) {
                            SearchProductResponse searchProductResponse = (SearchProductResponse) data;

                                ProductListFragment openFragment = ProductListFragment.newInstance(keyword, searchProductResponse.getProducts());

                                Application.getInstance().getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.home_container, openFragment)
                                        .addToBackStack("MainActivity")
                                        .commit();

                            Application.getInstance().closeNavigationDrawer();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shorter "more" row for the deal, famous and news sections: it sets only the count and
     * background, leaving the layout's icon and subject as inflated, and hands category, special
     * and keyword to Application.searchProduct with this fragment as the caller.
     */
    private void populateMoreView(View rootView, int containerId, int backgroundId, final int category, final int special, final String keyword, int countProduct) {
        ViewGroup moreContainer = rootView.findViewById(containerId);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_more_view, null);
        moreContainer.addView(moreView);

        TextView amountText = moreView.findViewById(R.id.amount_text);
        amountText.setVisibility(View.VISIBLE);
        amountText.setText(" ( " + countProduct + " รายการ )");

        FrameLayout btnMore = moreView.findViewById(R.id.background);
        btnMore.setBackgroundResource(backgroundId);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.getInstance().searchProduct(HomeFragment.this, category, special, keyword);
            }
        });
    }

    /**
     * Fills the top SliderLayout with one TextSliderView per banner and sizes it by screen width.
     * Example: a 1080 px screen at level 10 or below gives (1080/750)*386 = 555 px high; a 768 px
     * screen above level 10 gives 250 px.
     */
    private void createBanner(View rootView)
        {
            float screenRatio=0f;

            float bannerDesignHeight=0f;
            float bannerHeight=0f;


            if(getResources().getInteger(R.integer.screen_level)>10) {
                bannerDesignHeight=250f;
                screenRatio = (screenSize.x/768f);
            }else {
                bannerDesignHeight=386f;
                screenRatio = (screenSize.x/750f);
            }

            bannerHeight = screenRatio*bannerDesignHeight;


            SliderLayout spmHomeBannerNew = rootView.findViewById(R.id.slider);

            for (int i = 0; i < banners.size(); i++) {
                final ShelfItem eachBanner = banners.get(i);
                String url = eachBanner.getIconUrl();
                // URLs without ".jpg" anywhere get the suffix appended; a URL that already
                // contains it, even mid-string, is left as it is.
                if(!url.contains(".jpg")){
                    url += ".jpg";
                }

                TextSliderView textSliderView = new TextSliderView(getActivity());

                // Each slide's description and its bundle entry "extra" hold the slide's position
                // as text.
                textSliderView
                        .description(i+"")
                        .image(url)
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            // The parameters are read once, when the listener is created. Empty
                            // parameters make the click do nothing; otherwise they are parsed into
                            // a map and opened as a scheme URL.
                            final String parameters = eachBanner.getParameters();
                            @Override
                            public void onSliderClick(BaseSliderView slider) {

                                if(!parameters.isEmpty()) {
                                    Map<String, String> queryParameters = Application.getInstance().onQuerySchemeUrl(parameters);
                                    Application.getInstance().onOpenSchemeUrl(queryParameters);
                                }
                            }
                        });

                textSliderView.bundle(new Bundle());
                textSliderView.getBundle().putString("extra", i+"");
                spmHomeBannerNew.addSlider(textSliderView);
            }

            spmHomeBannerNew.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
            spmHomeBannerNew.setCustomIndicator((PagerIndicator) rootView.findViewById(R.id.custom_indicator));
            spmHomeBannerNew.setCustomAnimation(new DescriptionAnimation());
            // Slides change every 4000 ms; this fragment is registered for page changes, and its
            // own ViewPagerEx callbacks below are empty.
            spmHomeBannerNew.setDuration(4000);
            spmHomeBannerNew.addOnPageChangeListener(this);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,(int)bannerHeight);
            spmHomeBannerNew.setLayoutParams(lp);

            // A single banner has nothing to cycle to, so auto cycling is stopped.
            if (banners.size() == 1)
                spmHomeBannerNew.stopAutoCycle();
        }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Empty; banner clicks are handled by the per-slide listeners set in createBanner.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    /**
     * Sizes a coupon view to the banner height, lays out its texts and returns the coupon width.
     * The coupon is 90% of marginTop high with a 337:221 width-to-height shape, and every inner
     * offset scales with ratio. Example: marginTop 357 gives marginHeight 35, height 322, ratio
     * 1.457 and width 491.
     */
    private int updateCoupon(CouponHint coupon, View couponLayout, int marginTop) {
        int marginHeight = (int) (marginTop * 0.1f);
        float ratio = (marginTop-marginHeight) / 221f;

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) couponLayout.getLayoutParams();
        param.height = marginTop-marginHeight;
        param.width = (int) (337 * ratio);

        // On tablets the coupon gets a right margin equal to the 10% strip, marginHeight.
        if (isTablet())
            param.setMargins(0, 0, marginHeight, 0);

        ViewWrapper discount = new ViewWrapper(couponLayout.findViewById(R.id.coupon_discount));
        ViewWrapper buyText = new ViewWrapper(couponLayout.findViewById(R.id.coupon_buy_text));
        ViewWrapper code = new ViewWrapper(couponLayout.findViewById(R.id.coupon_code));
        TextView require = couponLayout.findViewById(R.id.coupon_require);
        View bottomLayout = couponLayout.findViewById(R.id.coupon_bottom_layout);

        // With a null coupon the texts keep their layout values, but sizes and positions are still
        // computed, so callers can use the returned width and the coupon height even when the
        // coupon is hidden.
        if (coupon != null) {
            discount.setText(Application.toMoneyText(coupon.getDiscount()) + ".-");
            code.setText("   " + coupon.getCode() + "   ");
            Application.applyMoneyText(require, coupon.getPriceCondition());
        }

        // With the example ratio 1.457 the offsets are top 55, left 97 and right 39 px; the three
        // texts are centred between the left and right insets.
        discount.setTopMargin((int) (38 * ratio));

        int leftMargin = (int) (67 * ratio);
        int rightMargin = (int) (27 * ratio);
        discount.alignMiddleOf(couponLayout, leftMargin, rightMargin);
        code.alignMiddleOf(couponLayout, leftMargin, rightMargin);
        buyText.alignMiddleOf(couponLayout, leftMargin, rightMargin);

        // Measure the condition text temporarily to center the bottom line
        String min = "เมื่อซื้อครบ  บาท";
        TextView minText = couponLayout.findViewById(R.id.coupon_complete_text);
        // The original text is restored after measuring, so only the measured width of the
        // template string is used. Margin example: coupon width 491 minus insets 97 and 39 leaves
        // 355; with a measured minX of 200 the bottom line starts at 355/2 - 100 + 97 = 174 px.
        String orgMinText = minText.getText().toString();
        minText.setText(min);
        ViewWrapper.measureTextView(minText, getActivity());
        ViewWrapper.measureTextView(require, getActivity());
        int minX = minText.getMeasuredWidth() + require.getMeasuredWidth();
        writeLog("xxx " + minX);
        RelativeLayout.LayoutParams bottom = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        int width = param.width - leftMargin - rightMargin;
        int margin = (int)((width / 2f) - (minX / 2f) + leftMargin);
        bottom.setMargins(margin, 0, 0, 0);

        minText.setText(orgMinText);

        // Returns the width set above; populateNewsSubBanner uses it as spareWidth.
        return couponLayout.getLayoutParams().width;
    }

    /**
     * Shows only the first deal banner, as an image whose height follows the same
     * width-proportional formula as the other sub banners; the remaining deal banners are listed
     * by populateProductListFragment with left 0. dealBanners must be non-empty, which
     * onCreateView checks before calling.
     */
    private void populateDealBanner2(View rootView, int subBannerId){
        final ShelfItem dealBanner = dealBanners.get(0);
        ViewGroup container = rootView.findViewById(subBannerId);
        ViewGroup subBanner = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_sub_banner_deal_2, null);
        container.addView(subBanner);

        ImageView background = subBanner.findViewById(R.id.sub_banner_background);

        float cateRatio = 0;

        if(getResources().getInteger(R.integer.screen_level)>10) {
            cateRatio = screenSize.x / 768f;

            background.getLayoutParams().width = screenSize.x;
            background.getLayoutParams().height = (int) (cateRatio * 149);

        }else{
            cateRatio = screenSize.x / 750f;

            background.getLayoutParams().width = screenSize.x;
            background.getLayoutParams().height = (int) (cateRatio * 248);
        }

        subBanner.getLayoutParams().width = background.getLayoutParams().width;
        subBanner.getLayoutParams().height = background.getLayoutParams().height;

        getImageLoader().loadImage(getContext(), dealBanner.getIconUrl(), background);

        // A tap opens the banner's parameters as a scheme URL; empty parameters do nothing.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String parameters = dealBanner.getParameters();
                if(!parameters.isEmpty()) {
                    Map<String, String> queryParameters = Application.getInstance().onQuerySchemeUrl(parameters);
                    Application.getInstance().onOpenSchemeUrl(queryParameters);
                }
            }
        });
    }

    /**
     * Builds the deal sub banner: background and logo scaled to the screen width, the coupon sized
     * by updateCoupon, and a main item showing dealBuy. Example at 1080 px and level 10 or below:
     * the banner is 357 px high and the logo (int)(404*1.44*0.9) = 523 by (int)(200*1.44*0.9) =
     * 259 px.
     */
    private void populateDealBanner(View rootView, int subBannerId, int bgDrawable, int couponDrawable) {
        ViewGroup container = rootView.findViewById(subBannerId);
        ViewGroup subBanner = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_sub_banner_deal, null);
        container.addView(subBanner);

        ImageView background = subBanner.findViewById(R.id.sub_banner_background);
        ImageView logo = subBanner.findViewById(R.id.sub_banner_logo);

        background.setImageResource(bgDrawable);
        logo.setBackgroundResource(R.drawable.logo_deal_of_the_week);

        float ratio = 0;
        float cateRatio = 0;
        int logoWidth = 0;
        int logoHeight = 0;

        if(getResources().getInteger(R.integer.screen_level)>10) {
            cateRatio = screenSize.x / 768f;

            background.getLayoutParams().width = screenSize.x;
            background.getLayoutParams().height = (int) (cateRatio * 149);
            logoWidth = 245;
            logoHeight = 120;
        }else{
            cateRatio = screenSize.x / 750f;

            background.getLayoutParams().width = screenSize.x;
            background.getLayoutParams().height = (int) (cateRatio * 248);
            logoWidth = 404;
            logoHeight = 200;
        }


        subBanner.getLayoutParams().width = background.getLayoutParams().width;
        subBanner.getLayoutParams().height = background.getLayoutParams().height;

        logo.getLayoutParams().width = (int) (logoWidth * cateRatio * logoRatio);
        logo.getLayoutParams().height = (int) (logoHeight * cateRatio * logoRatio);

        View couponLayout = subBanner.findViewById(R.id.coupon_layout);

        // Without a deal coupon the coupon view is hidden but still sized, because the main item
        // below copies its height.
        if(dealCoupon!=null) {
            couponLayout.setBackgroundResource(couponDrawable);
        }else{
            couponLayout.setVisibility(View.GONE);
        }

        updateCoupon(dealCoupon, couponLayout, subBanner.getLayoutParams().height);

        // The main item matches the coupon height and keeps a 264:240 shape: a 322 px height gives
        // ratio 1.342 and width 354.
        final View subBannerMainItem = subBanner.findViewById(R.id.sub_banner_main_item);
        subBannerMainItem.getLayoutParams().height = couponLayout.getLayoutParams().height;

        ratio = (float) subBannerMainItem.getLayoutParams().height / 240f;
        subBannerMainItem.getLayoutParams().width = (int)(264f * ratio);

        ViewWrapper timerText = new ViewWrapper(subBanner.findViewById(R.id.deal_sub_banner_count_buy));
        timerText.setText(""+dealBuy);
        // The buy count is centred vertically inside the main item with insets of 46 and 15 scaled
        // by ratio.
        timerText.alignMiddleVerticalOf(subBannerMainItem, (int) (46 * ratio), (int) (15 * ratio));

        // Main item first, coupon second when visible: startBannerAnimation alternates between
        // them, and a group holding only the main item keeps it shown.
        ArrayList<View> bannerItems = new ArrayList<View>();
        bannerItems.add(subBannerMainItem);
        if(couponLayout.getVisibility() != View.GONE)
            bannerItems.add(couponLayout);
        bannerItemCollection.add(bannerItems);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the banner searches with category -1, special 0 and no
                // keyword, the same as the deal "more" row.
                Application.getInstance().searchProduct(HomeFragment.this, -1, 0, "");
            }
        });
    }

    /**
     * Same sizing as the deal banner with the famous logo and coupon; in addition the first famous
     * product's image is drawn inside the main item and opens that product's detail page on tap.
     */
    private void populateFamousBanner(View rootView, int subBannerId, int bgDrawable, int couponDrawable) {
        ViewGroup container = rootView.findViewById(subBannerId);
        ViewGroup subBanner = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_sub_banner_famous, null);
        container.addView(subBanner);

        ImageView background = subBanner.findViewById(R.id.sub_banner_background);
        ImageView logo = subBanner.findViewById(R.id.sub_banner_logo);

        background.setImageResource(bgDrawable);
        logo.setBackgroundResource(R.drawable.logo_poppular_item);

        float ratio = 0;
        float cateRatio = 0;
        int logoWidth = 0;
        int logoHeight = 0;

        if(getResources().getInteger(R.integer.screen_level)>10) {
            cateRatio = screenSize.x / 768f;

            background.getLayoutParams().width = screenSize.x;
            background.getLayoutParams().height = (int) (cateRatio * 149);
            logoWidth = 245;
            logoHeight = 120;
        }else{
            cateRatio = screenSize.x / 750f;

            background.getLayoutParams().width = screenSize.x;
            background.getLayoutParams().height = (int) (cateRatio * 248);
            logoWidth = 404;
            logoHeight = 200;
        }


        subBanner.getLayoutParams().width = background.getLayoutParams().width;
        subBanner.getLayoutParams().height = background.getLayoutParams().height;

        logo.getLayoutParams().width = (int) (logoWidth * cateRatio * logoRatio);
        logo.getLayoutParams().height = (int) (logoHeight * cateRatio * logoRatio);

        View couponLayout = subBanner.findViewById(R.id.coupon_layout);
        if(famousCoupon!=null) {
            couponLayout.setBackgroundResource(couponDrawable);
        }else{
            couponLayout.setVisibility(View.GONE);
        }

        updateCoupon(famousCoupon, couponLayout, subBanner.getLayoutParams().height);

        final View subBannerMainItem = subBanner.findViewById(R.id.sub_banner_main_item);
        subBannerMainItem.getLayoutParams().height = couponLayout.getLayoutParams().height;

        // The main item keeps a 286:233 shape: a 322 px height gives ratio 1.382 and width 395.
        // The product image is offset by 33 and 37 and shrunk by 62 and 55, all scaled by ratio,
        // which makes it about 309 by 245 px in that example.
        ratio = (float) subBannerMainItem.getLayoutParams().height / 233f;
        subBannerMainItem.getLayoutParams().width = (int)(286f * ratio);

        // onCreateView calls this only with famous non-empty, so the animation group, the banner
        // tap and the product tap are set up here; the list below the banner starts at position 1
        // so this product is not repeated.
        if(famous.size()>0){
            final Product firstProduct = famous.get(0);

            ImageView firstProductImage = subBanner.findViewById(R.id.first_item_image);
            RelativeLayout.LayoutParams firstProductLayout = (RelativeLayout.LayoutParams)firstProductImage.getLayoutParams();
            firstProductLayout.width = (int)(subBannerMainItem.getLayoutParams().width - (62f*ratio));
            firstProductLayout.height = (int)(subBannerMainItem.getLayoutParams().height - (55f*ratio));
            firstProductLayout.setMargins((int)(33f*ratio), (int)(37f*ratio), 0, 0);
            getImageLoader().loadImage(getContext(), firstProduct.getPictures()[0], firstProductImage);

            View subBannerFamousBottom = subBanner.findViewById(R.id.sub_banner_famous_bottom);
            RelativeLayout.LayoutParams subBannerFamousBottomParam = (RelativeLayout.LayoutParams)subBannerFamousBottom.getLayoutParams();
            subBannerFamousBottomParam.setMargins(0,0,0,(int)(12f*ratio));

            TextView bottomText = subBanner.findViewById(R.id.sub_banner_famous_bottom_text);
            bottomText.setText(""+famousBuy);

            ArrayList<View> bannerItems = new ArrayList<>();
            bannerItems.add(subBannerMainItem);
            if(couponLayout.getVisibility() != View.GONE)
                bannerItems.add(couponLayout);
            bannerItemCollection.add(bannerItems);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Application.getInstance().
                            searchProduct(HomeFragment.this, 1, 1, "");
                }
            });

            firstProductImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the full product by id and opens its detail page through
                    // replaceFragment once the response arrives.
                    Application.getInstance().getWebService().loadProduct(firstProduct.getId(), new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object data) {
                            ProductResponse productResponse = (ProductResponse) data;
                            Product product = productResponse.getProduct();
                            ProductDetailFragment fragment = ProductDetailFragment.newInstance(product);
                            replaceFragment(fragment, R.id.home_container, true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the news sub banner: a circle with newsMaxPercent, a small image under it, the scaled
     * logo and an optional coupon. It returns the outer container and stores the circle and the
     * image so startBannerAnimation can fade the image together with the circle.
     */
    private View populateNewsSubBanner(View rootView, int subBannerId, int bgDrawable){
        ViewGroup container = rootView.findViewById(subBannerId);
        ViewGroup subBanner = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_sub_banner_news, null);
        container.addView(subBanner);

        TextView percentView = subBanner.findViewById(R.id.circle_percent);
        percentView.setText("" + newsMaxPercent);

        ImageView background = subBanner.findViewById(R.id.sub_banner_background);
        ImageView logo = subBanner.findViewById(R.id.sub_banner_logo);

        background.setImageResource(bgDrawable);
        logo.setBackgroundResource(R.drawable.logo_new_product);

        float cateRatio = 0;
        int logoWidth = 0;
        int logoHeight = 0;

        if(getResources().getInteger(R.integer.screen_level)>10) {
            cateRatio = screenSize.x / 768f;
            background.getLayoutParams().width = screenSize.x;
            background.getLayoutParams().height = (int) (cateRatio * 149);
            logoWidth = 245;
            logoHeight = 120;

        }else{
            cateRatio = screenSize.x / 750f;
            background.getLayoutParams().width = screenSize.x;
            background.getLayoutParams().height = (int) (cateRatio * 248);
            logoWidth = 404;
            logoHeight = 200;
        }

        subBanner.getLayoutParams().width = background.getLayoutParams().width;
        subBanner.getLayoutParams().height = background.getLayoutParams().height;

        logo.getLayoutParams().width = (int) (logoWidth * cateRatio * logoRatio);
        logo.getLayoutParams().height = (int) (logoHeight * cateRatio * logoRatio);

        // The small image is 20% of the banner height with a 229:48 shape: a 357 px banner gives
        // 71 by (int)(229*71/48) = 338 px.
        View shopshopImage = subBanner.findViewById(R.id.sub_banner_shop_shop);
        RelativeLayout.LayoutParams shopshopParam = (RelativeLayout.LayoutParams)shopshopImage.getLayoutParams();
        shopshopParam.height = (int)(background.getLayoutParams().height * 0.2f);
        shopshopParam.width = (int) (229f * (shopshopParam.height / 48f));

        View couponLayout = subBanner.findViewById(R.id.coupon_layout);
        if(newsCoupon!=null) {
            couponLayout.setBackgroundResource(R.drawable.discount_cupon_new_product);
        }else{
            couponLayout.setVisibility(View.GONE);
        }
        int spareWidth = updateCoupon(newsCoupon, couponLayout, subBanner.getLayoutParams().height);

        // The circle is square and fills the banner height left after the small image and 10 px:
        // 357 - 71 - 10 = 276 px.
        View circle = subBanner.findViewById(R.id.circle_layout);
        RelativeLayout.LayoutParams circleParam = (RelativeLayout.LayoutParams)circle.getLayoutParams();
        int padding = 10;
        circleParam.height = subBanner.getLayoutParams().height - shopshopParam.height - padding;
        circleParam.width = circleParam.height;

        // Both right margins are half the coupon width minus half the view's own width, so the two
        // centres sit the same distance from their right anchor. Example with spareWidth 491:
        // image margin (int)(245.5 - 169) = 76, circle margin (int)(245.5 - 138) = 107.
        shopshopParam.setMargins(0, 0, (int) ((spareWidth / 2f) - (shopshopParam.width/2f)), 0);
        circleParam.setMargins(0, 0, (int) ((spareWidth / 2f) - (circleParam.width/2f)), 0);

        newsCircle = circle;
        newsShopShop = shopshopImage;

        // The circle is the group's first item and the coupon, when shown, the second;
        // newsShopShop follows every fade of the circle.
        ArrayList<View> bannerItems = new ArrayList<>();
        bannerItems.add(circle);
        if(couponLayout.getVisibility() != View.GONE)
            bannerItems.add(couponLayout);
        bannerItemCollection.add(bannerItems);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.getInstance().
                        searchProduct(HomeFragment.this, 2, 1, "");
            }
        });

        return container;
    }

    /**
     * Fills a container with rows built from an adapter's getView, skipping the first
     * startPosition items, and wires item taps. left picks the adapter: 0 uses HomeDealAdapter2
     * over every deal banner after the first, 1 uses HomeDealAdapter, and any other value
     * ProductAdapter. Each call starts its own DealTimerManager from sinceTime.
     */
    private void populateProductListFragment(View rootView, int subBannerId, final ArrayList<Product> products, final int left, final int right, int startPosition) {
        // Home Product Config
        DealTimerManager timerManager = new DealTimerManager();
        timerManager.start(sinceTime);

        ListAdapter adapter = null;

        if (left == 0) {
            // subList(1, size) needs dealBanners to be non-empty; with one banner the copy is
            // empty and no rows are added.
            ArrayList<ShelfItem> dealBannerItems = new ArrayList<>(dealBanners.subList(1, dealBanners.size()));
            adapter = new HomeDealAdapter2(getActivity(), dealBannerItems, timerManager, getImageLoader());
        } else if (left == 1) {
            adapter = new HomeDealAdapter(getActivity(), products, timerManager, getImageLoader());
        } else {
            ProductAdapter productAdapter = new ProductAdapter(getActivity(), products, timerManager, getImageLoader());

            // On tablets ProductAdapter items get side margins of 20% of half the screen width: a
            // 1536 px wide screen gives 153 px.
            if(isTablet()) {
                float itemWidth = screenSize.x/2f;
                productAdapter.setSideMargin((int)(itemWidth * 0.2f));
            }

            adapter = productAdapter;
        }

        ViewGroup container = rootView.findViewById(subBannerId);
        LinearLayout.LayoutParams param = null;

        // Screen level above 15 puts two items in each row, each half the screen wide; otherwise
        // each row holds one full-width item.
        int columnCount =1 ;

        if(getResources().getInteger(R.integer.screen_level)>15) {
            columnCount =2 ;
        }
        LinearLayout row = null;

        param = new LinearLayout.LayoutParams((int) (screenSize.x / (float)columnCount), LinearLayout.LayoutParams.WRAP_CONTENT);

        // A new row starts whenever i is a multiple of columnCount. Example: 5 items after
        // skipping with two columns give rows of 2, 2 and 1; item i comes from adapter position
        // i+startPosition.
        for (int i = 0; i < adapter.getCount()-startPosition; i++) {
            if (i % columnCount == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(row);
            }

            View view = adapter.getView(i+startPosition, null, null);
            view.setLayoutParams(param);

            row.addView(view);
        }

        // Every adapter chosen above is cast to ProductClickListener, so each of them must
        // implement it.
        ProductClickListener clickListener = (ProductClickListener)adapter;
        clickListener.setOnProductClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Deal-banner rows rebuild the same sublist and open the tapped banner's
                // parameters as a scheme URL; other rows load the product by id from the list
                // passed in, reset option1 and option2 to -1 and open its detail page.
                if (left == 0) {
                    ArrayList<ShelfItem> dealBannerItems = new ArrayList<>(dealBanners.subList(1, dealBanners.size()));
                    ShelfItem shelfItem = dealBannerItems.get(position);
                    String parameters = shelfItem.getParameters();
                    if (!parameters.isEmpty()) {
                        Map<String, String> queryParameters = Application.getInstance().onQuerySchemeUrl(parameters);
                        Application.getInstance().onOpenSchemeUrl(queryParameters);
                    }
                } else {
                    Application.getInstance().getWebService().loadProduct(products.get(position).getId(), new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object data) {
                            ProductResponse productResponse = (ProductResponse) data;
                            Product product = productResponse.getProduct();
                            ProductDetailFragment fragment = ProductDetailFragment.newInstance(product);
                            Application.getInstance().setOption1(-1);
                            Application.getInstance().setOption2(-1);
                            replaceFragment(fragment, R.id.home_container, true);
                        }
                    });
                }
            }
        });

    }

    /**
     * Variant of populateProductListFragment that first clears the container with
     * removeAllViewsInLayout and returns it. It has no deal-banner adapter, so left 1 chooses
     * HomeDealAdapter and any other value ProductAdapter, and every tap loads a product detail
     * page.
     */
    private ViewGroup getPopulateProductListFragment(View rootView, int subBannerId, final ArrayList<Product> products, final int left, final int right, int startPosition) {
        // Home Product Config
        DealTimerManager timerManager = new DealTimerManager();
        timerManager.start(sinceTime);

        ListAdapter adapter = null;

        if (left == 1) {
            adapter = new HomeDealAdapter(getActivity(), products, timerManager, getImageLoader());
        } else {
            ProductAdapter productAdapter = new ProductAdapter(getActivity(), products, timerManager, getImageLoader());

            if(isTablet()) {
                float itemWidth = screenSize.x/2f;
                productAdapter.setSideMargin((int)(itemWidth * 0.2f));
            }

            adapter = productAdapter;
        }

        ViewGroup container = rootView.findViewById(subBannerId);
        container.removeAllViewsInLayout();

        LinearLayout.LayoutParams param = null;

        int columnCount =1 ;

        if(getResources().getInteger(R.integer.screen_level)>15) {
            columnCount =2 ;
        }
        LinearLayout row = null;

        param = new LinearLayout.LayoutParams((int) (screenSize.x / (float)columnCount), LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < adapter.getCount()-startPosition; i++) {
            if (i % columnCount == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(row);
            }

            View view = adapter.getView(i+startPosition, null, null);
            view.setLayoutParams(param);

            row.addView(view);
        }

        ProductClickListener clickListener = (ProductClickListener)adapter;
        clickListener.setOnProductClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Application.getInstance().getWebService().loadProduct(products.get(position).getId(), new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        ProductResponse productResponse = (ProductResponse) data;
                        Product product = productResponse.getProduct();
                        ProductDetailFragment fragment = ProductDetailFragment.newInstance(product);
                        Application.getInstance().setOption1(-1);
                        Application.getInstance().setOption2(-1);
                        replaceFragment(fragment, R.id.home_container, true);
                    }
                });
            }
        });
        return container;
    }

    /**
     * Inflates a banner image sized from the display's current width rather than screenSize,
     * switching formulas at screen level 20. Example: 1080 px below level 20 gives (1080/750)*368
     * = 529 px high.
     */
    private View createBannerImage(ShelfItem shelf) {
        ImageView image = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.banner_item, null);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float screenLevel = getResources().getInteger(R.integer.screen_level);
        int height = 0;
        if(screenLevel<20) {
            float ratio = size.x / 750f;
            height = (int) (368 * ratio);
        }else{
            float ratio = size.x / 768f;
            height = (int) (250 * ratio);
        }

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size.x, height);
        image.setLayoutParams(param);

        loadImage(shelf.getIconUrl(), image);
        return image;
    }

    /**
     * Sets up a looping deal pager on the cate_pager view with a DealAdapter of deals, this
     * fragment as the touch listener and a padding of 40% of the screen width. Its height is
     * 329/750 of the width, so 1080 px gives 473 px. Nothing is set up when deals is null.
     */
    private void populateDealItems(View rootView) {
        if (deals != null) {
            final String[] dealImages = new String[deals.size()];
            for (int i = 0, iend = deals.size(); i < iend; i++) {
                dealImages[i] = deals.get(i).getPictures()[0];
            }

            dealPager = rootView.findViewById(R.id.cate_pager);
            dealPager.getLayoutParams().width = screenSize.x;
            dealPager.getLayoutParams().height = (int) ((screenSize.x / 750f)*329);
            dealPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Wrap around at the padding pages on both ends
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // Checked only when scrolling settles: the last page jumps to 1 and page 0
                        // to count-2, without animation. Example: with 6 pages, page 5 goes to 1
                        // and page 0 goes to 4.
                        int index = dealPager.getCurrentItem();
                        if (index == dealAdapter.getCount() - 1)
                            dealPager.setCurrentItem(1, false);
                        else if (index == 0) {
                            dealPager.setCurrentItem(dealAdapter.getCount() - 2, false);
                        }
                    }
                }
            });

            int timeLeftPadding = (int) (screenSize.x*0.4f);
            dealAdapter = new DealAdapter(this, getChildFragmentManager(), deals, sinceTime, timeLeftPadding, 0);
            dealPager.setAdapter(dealAdapter);
        }
    }

    /**
     * Starts, at most once per fragment, a loop that runs now and then every 300 ms: it refreshes
     * the timer of each DealFragment the adapter has registered and slides the deal pager every
     * DEAL_SLIDE_INTERVAL seconds counted from this call. dealPager and dealAdapter must already
     * be set by populateDealItems.
     */
    private void startDealPagerTimer() {
        if (dealPagerTimer == null) {
            final long startSince = System.nanoTime();
            dealPagerTimer = new Handler();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0, iend = dealAdapter.getCount(); i < iend; i++) {
                        DealFragment fragment = (DealFragment) dealAdapter.getRegisteredFragment(i);
                        if (fragment != null)
                            fragment.onUpdateTimer();
                    }

                    long now = System.nanoTime();
                    int elapseSecond = (int) ((now - startSince) / 1000000000f);
                    // Several 300 ms ticks fall in the same whole second, so dealSlideSecond lets
                    // only the first of them slide. Example: ticks at 8.1 s and 8.4 s both give 8,
                    // only the first moves the pager, and the next slide comes at 16 s. At 0 s
                    // dealSlideSecond already holds 0, so nothing slides at the start.
                    if (dealSlideSecond != elapseSecond && elapseSecond % DEAL_SLIDE_INTERVAL == 0) {
                        dealSlideSecond = elapseSecond;
                        int index = dealPager.getCurrentItem() + 1;
                        // An index past the adapter count resets the pager to 0 without animation;
                        // any other index is set with animation.
                        if (index > dealAdapter.getCount()) {
                            dealPager.setCurrentItem(0, false);
                        } else {
                            dealPager.setCurrentItem(index, true);
                        }
                    }

                    dealPagerTimer.postDelayed(this, 300);
                }
            };
            runnable.run();
        }
    }

    /**
     * Cancels any earlier loop, then runs one tick immediately and another every 5000 ms while
     * fragmentEnable is true. Each tick shows, in every group of bannerItemCollection, the item at
     * bannerTimeCounter modulo the group size, fading it in over 1000 ms and the others out over
     * 500 ms. Example: a group of main item and coupon alternates each tick, and a group of one
     * stays visible.
     */
    public void startBannerAnimation() {
        if (bannerItemTimer != null)
            bannerItemTimer.removeCallbacksAndMessages(null);

        bannerItemTimer = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < bannerItemCollection.size(); i++) {
                    ArrayList<View> items = bannerItemCollection.get(i);
                    // An empty group ends the whole tick at once, before the counter advances and
                    // before the next tick is posted.
                    if (items.size() == 0)
                        return;

                    int index = bannerTimeCounter % items.size();

                    for (int j = 0; j < items.size(); j++) {
                        View view = items.get(j);

                        if (index == j) {
                            view.animate().alpha(1f).setDuration(1000);

                            // newsShopShop follows the news circle, so the two show and hide
                            // together.
                            if (view == newsCircle)
                                newsShopShop.animate().alpha(1f).setDuration(1000);

                        } else {
                            view.animate().alpha(0f).setDuration(500);

                            if (view == newsCircle)
                                newsShopShop.animate().alpha(0f).setDuration(500);
                        }
                    }
                }

                bannerTimeCounter++;
                if (fragmentEnable)
                    bannerItemTimer.postDelayed(this, 5000);
            }
        };
        runnable.run();
    }

    /**
     * Called by DealFragment pages; forwards the product's deal to the hosting activity through
     * the listener set in onAttach.
     */
    @Override
    public void onDealTouch(Product deal) {
        listener.onDealBannerTouch(this, deal.getDeal());
    }

    /**
     * Builds a horizontal row of shelf items. Action type 1 items are products with a price and an
     * optional discount; other types are shown as categories at fixed dimension sizes with a count
     * looked up by id. Taps load the product for type 1 or search its category for type 2, and do
     * nothing for other types.
     */
    private View createShelf(ArrayList<ShelfItem> shelf) {
        HorizontalScrollView rootView = new HorizontalScrollView(getActivity());
        LinearLayout panelView = new LinearLayout(getActivity());
        panelView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.addView(panelView);

        Resources resources = getResources();
        int padding = (int) resources.getDimension(R.dimen.shelf_padding);

        for (int i = 0; i < shelf.size(); i++) {
            final ShelfItem item = shelf.get(i);
            ViewGroup shelfLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.shelf_item, null);
            ImageView shelfIcon = shelfLayout.findViewById(R.id.shelf_icon);
            TextView categoryAmount = shelfLayout.findViewById(R.id.category_count);
            TextView shelfText = shelfLayout.findViewById(R.id.shelf_text);
            shelfText.setText(item.getName());

            panelView.addView(shelfLayout);

            TextView shelfPrice = shelfLayout.findViewById(R.id.shelf_price);
            TextView shelfDisplayPrice = shelfLayout.findViewById(R.id.shelf_discount_price);
            ViewGroup label = shelfLayout.findViewById(R.id.shelf_label);
            ImageView specialLabel = shelfLayout.findViewById(R.id.shelf_special_label);
            View discountPanel = shelfLayout.findViewById(R.id.product_discount_panel);
            TextView currentPrice = shelfLayout.findViewById(R.id.product_current_price);
            TextView discountPercent = shelfLayout.findViewById(R.id.product_discount_percent);

            final String currency = Application.getInstance().getText("currency");

            // A non-zero display price marks a discount: it is struck through, the plain price is
            // hidden and the percent is (1 - price/displayPrice) times 100. The division keeps the
            // price's scale with HALF_UP rounding, so 75.00/100.00 gives 0.75 and 25.00 before the
            // percent sign.
            if (item.getDisplayPrice().compareTo(BigDecimal.ZERO) != 0) {
                shelfDisplayPrice.setPaintFlags(shelfDisplayPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                Application.applyMoneyText(shelfDisplayPrice, item.getDisplayPrice());
                specialLabel.setVisibility(View.VISIBLE);
                specialLabel.setImageResource(R.drawable.discount);

                discountPanel.setVisibility(View.VISIBLE);
                shelfPrice.setVisibility(View.GONE);

                BigDecimal percent = (BigDecimal.ONE.subtract(item.getPrice().divide(item.getDisplayPrice(), RoundingMode.HALF_UP)));
                BigDecimal hundred = new BigDecimal(100);
                Application.applyMoneyText(discountPercent, percent.multiply(hundred));
                discountPercent.setText(discountPercent.getText().toString() +"%");
            } else {
                shelfPrice.setVisibility(View.VISIBLE);
                discountPanel.setVisibility(View.GONE);
            }

            // For products the price is rendered with the currency text and copied into the
            // discount panel's current price.
            if (item.getActionType() == 1) {
                Application.applyMoneyText(shelfPrice, item.getPrice());
                shelfPrice.setText(shelfPrice.getText() + " " + currency);
                currentPrice.setText(shelfPrice.getText());
                loadImage(item.getIconUrl(), shelfIcon);
            } else {
                label.setVisibility(View.GONE);
                shelfPrice.setVisibility(View.GONE);
                loadImage(item.getIconUrl(), shelfIcon);
                int width = (int) resources.getDimension(R.dimen.category_width);
                int height = (int) resources.getDimension(R.dimen.category_height);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(width, height);
                shelfLayout.setLayoutParams(layoutParams);
                shelfIcon.setLayoutParams(iconParams);

                // The count text comes from the category with the same id; if several match the
                // last one wins, and if none match the layout's text stays.
                ArrayList<ProductCategory> categories = Application.getInstance().getProductCategories();
                for (int j = 0, jend = categories.size(); j < jend; j++) {
                    ProductCategory category = categories.get(j);
                    if (category.getId() == item.getId()) {
                        categoryAmount.setText("("+category.getCount()+")");
                    }
                }
            }

            shelfLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        if (item.getActionType() == 1) {
                            Application.getInstance().getWebService().loadProduct(item.getId(), new OnWebServiceResponse() {
                                @Override
                                public void onResponse(WebServiceResponse response, Object data) {
                                    ProductResponse productResponse = (ProductResponse) data;
                                    Product product = productResponse.getProduct();
                                    ProductDetailFragment fragment = ProductDetailFragment.newInstance(product);
                                    Application.getInstance().setOption1(-1);
                                    Application.getInstance().setOption2(-1);
                                    replaceFragment(fragment, R.id.home_container, true);
                                }
                            });
                        } else if (item.getActionType() == 2) {
                            Application.getInstance().getWebService().searchProducts("", item.getId(), 0, new OnWebServiceResponse() {
                                @Override
                                public void onResponse(WebServiceResponse response, Object data) {
                                    SearchProductResponse searchProductResponse = (SearchProductResponse) data;

                                    // The result list is titled with the name of the category
                                    // looked up by the shelf item's id.
                                    ProductCategory category = Application.getInstance().getProductCategories(item.getId());

                                    ProductListFragment openFragment = ProductListFragment.newInstance(category.getName(),searchProductResponse.getProducts() );

                                    replaceFragment(openFragment, R.id.home_container, true);
                                }
                            });
                        }
                }
            });
        }

        return rootView;
    }

    /**
     * Shows the news layout with a WebView 80% of the screen wide and 60% high, cleared of cache
     * and history, with JavaScript, DOM storage and script-opened windows enabled. Links
     * containing "://" load as given; any other link is treated as a path on
     * Application.ServerAddress over https.
     */
    private void createNews(String shopShopLink) {
        newsView = rootView.findViewById(R.id.news_layout);
        newsView.setVisibility(View.VISIBLE);
        WebView webNews = rootView.findViewById(R.id.webnews);
        ViewGroup.LayoutParams layoutParams = webNews.getLayoutParams();
        layoutParams.height = (int)(screenSize.y * 0.6f);
        layoutParams.width = (int)(screenSize.x * 0.8f);
        webNews.setLayoutParams(layoutParams);

        webNews.clearCache(true);
        webNews.clearHistory();
        webNews.getSettings().setJavaScriptEnabled(true);
        webNews.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webNews.getSettings().setDomStorageEnabled(true);
        webNews.setWebViewClient(new WebViewClient());
        if(shopShopLink.contains("://"))
            webNews.loadUrl(shopShopLink);
        else
            webNews.loadUrl("https://"+Application.ServerAddress+"/"+shopShopLink);
        // Registers a JavaScriptInterface built from this fragment and the news layout under the
        // name "android", after loadUrl has been called.
        webNews.addJavascriptInterface(new JavaScriptInterface(this, newsView), "android");
    }
    /**
     * Parses the given string as scheme-URL parameters and opens them, the same route the banner
     * taps use.
     */
    public void javaScriptResponse(String result) {
        Map<String, String> queryParameters = Application.getInstance().onQuerySchemeUrl(result);
        Application.getInstance().onOpenSchemeUrl(queryParameters);
    }

    /**
     * Implemented by the hosting activity, as the cast in onAttach requires, to handle a tap on a
     * deal page.
     */
    public interface HomeFragmentListener {
        public void onDealBannerTouch(BaseFragment fragment, DealOfTheWeek dealOfTheWeek);
    }
}
