/*
 * Holds a login result: a token, a customer status, and the banners and shelves to show. Banners
 * and shelves start as empty lists and grow one item or one shelf at a time.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.ShelfItem;

import java.util.ArrayList;

public class LoginResponse {
    private ArrayList<ShelfItem> banners;
    private ArrayList<ArrayList<ShelfItem>> shelves;
    private String token;
    private int customerStatus;

    public LoginResponse(){
        banners = new ArrayList<>();
        shelves = new ArrayList<>();
    }

    public void addShelf(ArrayList<ShelfItem> shelfArray){
        shelves.add(shelfArray);
    }

    public void addBanner(ShelfItem banner){
        banners.add(banner);
    }

    /**
     * index must be in 0 to getShelveSize() - 1; getBannerSize gives the matching bound for
     * banners.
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

    public int getBannerSize(){
        return banners.size();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getCustomerStatus() {
        return customerStatus;
    }

    public void setCustomerStatus(int customerStatus) {
        this.customerStatus = customerStatus;
    }
}
