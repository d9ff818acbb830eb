/*
 * Holds the cart totals returned after adding to cart: two item counts, a discount, a shipping
 * fee, an installment plan and a promotion map keyed by integer, all filled through setters.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.SPMCartPromotion;
import com.dalbero.tvdshop.data.SPMInstallmentPlan;

import java.math.BigDecimal;
import java.util.Map;

public class AddCartResponse {
    /**
     * Counts default to 0 and the other fields to null until the parser sets them, so callers must
     * handle a null discount, fee, plan or map.
     */
    private int shoppingCartCount;
    private int specialCartCount;
    private BigDecimal discount;
    private BigDecimal shippingFee;
    private SPMInstallmentPlan paymentPlan;
    private Map<Integer, SPMCartPromotion> promotions;

    public int getShoppingCartCount() {
        return shoppingCartCount;
    }

    public void setShoppingCartCount(int shoppingCartCount) {
        this.shoppingCartCount = shoppingCartCount;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public int getSpecialCartCount() {
        return specialCartCount;
    }

    public void setSpecialCartCount(int specialCartCount) {
        this.specialCartCount = specialCartCount;
    }

    public BigDecimal getShippingFee() {
        return shippingFee;
    }

    public void setShippingFee(BigDecimal shippingFee) {
        this.shippingFee = shippingFee;
    }

    public SPMInstallmentPlan getPaymentPlan() {
        return paymentPlan;
    }

    public void setPaymentPlan(SPMInstallmentPlan paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

    public Map<Integer, SPMCartPromotion> getPromotions() {
        return promotions;
    }

    /**
     * Keeps the map passed in, so later changes to it show through getPromotions.
     */
    public void setPromotions(Map<Integer, SPMCartPromotion> promotions) {
        this.promotions = promotions;
    }
}
