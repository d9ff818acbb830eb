/*
 * Holds the startup data: cart count, billing and shipping addresses, product categories, token,
 * asks, provinces, news links, user preference, several counts and a start-up parameter string.
 * The constructor creates only productCategories, which grows through addProductCategory. Every
 * other field is set whole through its setter, so object fields stay null and counts stay 0 until
 * set.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.AddressData;
import com.dalbero.tvdshop.data.AskData;
import com.dalbero.tvdshop.data.CustomerAddress;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.SPMNewsData;
import com.dalbero.tvdshop.data.UserPreference;

import java.util.ArrayList;

public class InitializeResponse {
    private int shoppingCartCount;
    private CustomerAddress billingAddress;
    private CustomerAddress shippingAddress;
    private ArrayList<ProductCategory> productCategories;
    private String token;
    private ArrayList<AskData> asks;
    private ArrayList<AddressData> province;
    private ArrayList<SPMNewsData> newsLink;

    private UserPreference preference;
    /**
     * momBoyCount, momGirlCount and ageRange1Count to ageRange4Count are plain ints that stay 0
     * when the parser leaves them unset.
     */
    private int momBoyCount;
    private int momGirlCount;
    private int ageRange1Count;
    private int ageRange2Count;
    private int ageRange3Count;
    private int ageRange4Count;
    /**
     * Kept as a raw string; nothing here parses it.
     */
    private String startUpParameters;

    /**
     * productCategories starts empty so addProductCategory can append without a null check; asks,
     * province and newsLink stay null until their setters run.
     */
    public InitializeResponse(){
        productCategories = new ArrayList<>();
    }

    /**
     * Builds a ProductCategory from the four values and appends it. No id check is made, so
     * calling twice with the same id leaves two entries, in call order.
     */
    public void addProductCategory(int id, String name, String iconUrl, int count){
        ProductCategory productCategory = new ProductCategory();
        productCategory.setId(id);
        productCategory.setName(name);
        productCategory.setIconUrl(iconUrl);
        productCategory.setCount(count);

        productCategories.add(productCategory);
    }

    /**
     * Returns the live list, so callers see categories added later and may change it.
     */
    public ArrayList<ProductCategory> getProductCategories(){
        return productCategories;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ArrayList<AskData> getAsks() {
        return asks;
    }

    public void setAsks(ArrayList<AskData> asks) {
        this.asks = asks;
    }

    public CustomerAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(CustomerAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    public CustomerAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(CustomerAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public int getShoppingCartCount() {
        return shoppingCartCount;
    }

    public void setShoppingCartCount(int shoppingCartCount) {
        this.shoppingCartCount = shoppingCartCount;
    }

    public ArrayList<AddressData> getProvince() {
        return province;
    }

    public void setProvince(ArrayList<AddressData> province) {
        this.province = province;
    }

    public UserPreference getPreference() {
        return preference;
    }

    public void setPreference(UserPreference preference) {
        this.preference = preference;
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

    public String getStartUpParameters() {
        return startUpParameters;
    }

    public void setStartUpParameters(String startUpParameters) {
        this.startUpParameters = startUpParameters;
    }

    public ArrayList<SPMNewsData> getNewsLink() {
        return newsLink;
    }

    public void setNewsLink(ArrayList<SPMNewsData> newsLink) {
        this.newsLink = newsLink;
    }
}
