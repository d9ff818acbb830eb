/*
 * Collects the home screen payload: banner and shelf lists; deal, famous and new product lists;
 * per-category product lists; coupon hints; counts; URLs; customer points and cart totals. A
 * parser fills it through the add methods, which append to lists created in the constructor, and
 * through setters, which replace whole fields. Getters return the stored lists themselves, so
 * callers see later additions and can change the lists.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.CouponHint;
import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.SPMNewsData;
import com.dalbero.tvdshop.data.ShelfItem;

import java.util.ArrayList;

public class HomeDataResponse {
    private ArrayList<ShelfItem> banners;
    private ArrayList<ArrayList<ShelfItem>> shelves;
    private ArrayList<Product> deals;
    private ArrayList<Product> famous;
    private ArrayList<Product> news;

    private ArrayList<Product> productNoSub;
    private ArrayList<Product> productWithSub;
    private ArrayList<ShelfItem> dealBanners;

    private ArrayList<SPMNewsData> newsLinks;
    private CouponHint dealCoupon;
    private CouponHint famousCoupon;
    private CouponHint newsCoupon;

    private int newsMaxDiscount;
    private int dealBuyCount;
    private int famousBuyCount;
    private int dealOfTheWeekCount;
    private int alwaysFamousCount;
    private int newCount;

    private String profilePicture;
    private String traceabilityUrl;
    private String deliveryUrl;

    private CustomerPointData customerPoint;
    private ArrayList<ArrayList<Product>> productInCates;
    private int totalCartItem;
    private int totalCartRecord;

    /**
     * Only banners, dealBanners, shelves, deals, famous, news, productInCates, productNoSub and
     * productWithSub start as empty lists. newsLinks, the three coupons, the URLs, profilePicture
     * and customerPoint stay null until set, and counts stay 0.
     */
    public HomeDataResponse(){
        banners = new ArrayList<>();
        dealBanners = new ArrayList<>();
        shelves = new ArrayList<>();
        deals = new ArrayList<>();
        famous = new ArrayList<>();
        news = new ArrayList<>();
        productInCates = new ArrayList<>();

        productNoSub = new ArrayList<>();
        productWithSub = new ArrayList<>();
    }

    /**
     * Appends the list itself as one shelf, so later changes to shelfArray show up in that shelf.
     */
    public void addShelf(ArrayList<ShelfItem> shelfArray){
        shelves.add(shelfArray);
    }

    /**
     * Each call adds one category's product list; productInCates holds those lists in call order.
     */
    public void addCates(ArrayList<Product> cates){
        productInCates.add(cates);
    }

    public void addBanner(ShelfItem banner){
        banners.add(banner);
    }

    public void addDealBanner(ShelfItem banner){
        dealBanners.add(banner);
    }

    /**
     * index must be in 0 to getShelveSize() - 1, or ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<ShelfItem> getShelve(int index){
        return shelves.get(index);
    }

    public ArrayList<ShelfItem> getBanners(){
        return banners;
    }

    public int getShelveSize(){
        return shelves.size();
    }

    public int getTotalCartItem() {
        return totalCartItem;
    }

    public void setTotalCartItem(int totalCartItem) {
        this.totalCartItem = totalCartItem;
    }

    public ArrayList<Product> getDeals() {
        return deals;
    }

    /**
     * Replaces the list created by the constructor; passing null makes getDeals return null.
     */
    public void setDeals(ArrayList<Product> deals) {
        this.deals = deals;
    }

    public ArrayList<Product> getFamous() {
        return famous;
    }

    public void setFamous(ArrayList<Product> famous) {
        this.famous = famous;
    }

    public ArrayList<Product> getNews() {
        return news;
    }

    public void setNews(ArrayList<Product> news) {
        this.news = news;
    }

    public CouponHint getDealCoupon() {
        return dealCoupon;
    }

    public void setDealCoupon(CouponHint dealCoupon) {
        this.dealCoupon = dealCoupon;
    }

    public CouponHint getFamousCoupon() {
        return famousCoupon;
    }

    public void setFamousCoupon(CouponHint famousCoupon) {
        this.famousCoupon = famousCoupon;
    }

    public CouponHint getNewsCoupon() {
        return newsCoupon;
    }

    public void setNewsCoupon(CouponHint newsCoupon) {
        this.newsCoupon = newsCoupon;
    }

    public int getDealBuyCount() {
        return dealBuyCount;
    }

    public void setDealBuyCount(int dealBuyCount) {
        this.dealBuyCount = dealBuyCount;
    }

    public int getFamousBuyCount() {
        return famousBuyCount;
    }

    public void setFamousBuyCount(int famousBuyCount) {
        this.famousBuyCount = famousBuyCount;
    }

    public int getNewsMaxDiscount() {
        return newsMaxDiscount;
    }

    public void setNewsMaxDiscount(int newsMaxDiscount) {
        this.newsMaxDiscount = newsMaxDiscount;
    }

    public ArrayList<ArrayList<Product>> getProductInCates() {
        return productInCates;
    }

    /**
     * Replacing productInCates drops any lists added through addCates before this call.
     */
    public void setProductInCates(ArrayList<ArrayList<Product>> productInCates) {
        this.productInCates = productInCates;
    }

    public int getDealOfTheWeekCount() {
        return dealOfTheWeekCount;
    }

    public void setDealOfTheWeekCount(int dealOfTheWeekCount) {
        this.dealOfTheWeekCount = dealOfTheWeekCount;
    }

    public int getAlwaysFamousCount() {
        return alwaysFamousCount;
    }

    public void setAlwaysFamousCount(int alwaysFamousCount) {
        this.alwaysFamousCount = alwaysFamousCount;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public CustomerPointData getCustomerPoint() {
        return customerPoint;
    }

    public void setCustomerPoint(CustomerPointData customerPoint) {
        this.customerPoint = customerPoint;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    /**
     * With no setter, productNoSub and productWithSub are filled by adding to the lists these
     * getters return.
     */
    public ArrayList<Product> getProductNoSub() {
        return productNoSub;
    }

    public ArrayList<Product> getProductWithSub() {
        return productWithSub;
    }

    public void setTraceabilityUrl(String url){
        traceabilityUrl = url;
    }

    public ArrayList<SPMNewsData> getNewsLinks() {
        return newsLinks;
    }

    public void setNewsLinks(ArrayList<SPMNewsData> newsLinks) {
        this.newsLinks = newsLinks;
    }

    public String getDeliveryUrl() {
        return deliveryUrl;
    }

    public void setDeliveryUrl(String deliveryUrl) {
        this.deliveryUrl = deliveryUrl;
    }

    public int getTotalCartRecord() {
        return totalCartRecord;
    }

    public void setTotalCartRecord(int totalCartRecord) {
        this.totalCartRecord = totalCartRecord;
    }

    public ArrayList<ShelfItem> getDealBanners() {
        return dealBanners;
    }

    /**
     * Discards any banners already added through addDealBanner and keeps the list passed in.
     */
    public void setDealBanners(ArrayList<ShelfItem> dealBanners) {
        this.dealBanners = dealBanners;
    }
}
