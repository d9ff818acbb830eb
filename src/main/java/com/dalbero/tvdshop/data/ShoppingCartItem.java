/*
 * One cart line as it is carried between screens in a Bundle: product texts, unit price, amount,
 * shipping fee, a line discount, and optionally a PromotionOption and a DealOfTheWeek. The card
 * payment reads it, and a cart whose only item has a non-null deal is paid as a special product.
 * getTotalPrice derives the line price from the unit price and the amount.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable cart line. The display price arrives as numeric text and is kept as a BigDecimal.
 */
public class ShoppingCartItem implements Serializable
{
	private int productId;
	private String productName;
	private String productTitle;
	private String productDetail;
	private String baseUnitText;
	/**
	 * Must be set before getTotalPrice is called, since a null price throws NullPointerException
	 * there.
	 */
	private BigDecimal productPrice;
	/**
	 * Quantity used as the multiplier in getTotalPrice; 0 gives a total of zero.
	 */
	private int amount;
	private int subscription;
	private BigDecimal productDisplayPrice;
	private BigDecimal shippingFee;
	private int shoppingCartId;
	private BigDecimal discount;
	private String discountText;
	private String pictureUrl;
	private PromotionOption promotionOption;
	/**
	 * A non-null deal marks a deal item; when it is the only cart item, the card payment sends its
	 * product id as the special product.
	 */
	private DealOfTheWeek deal;

	public int getProductId()
	{
		return productId;
	}

	public void setProductId(int productId)
	{
		this.productId = productId;
	}

	public String getProductName()
	{
		return productName;
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	public String getProductTitle()
	{
		return productTitle;
	}

	public void setProductTitle(String productTitle)
	{
		this.productTitle = productTitle;
	}

	public void setProductDetail(String productDetail)
	{
		this.productDetail = productDetail;
	}

	public void setBaseUnitText(String baseUnitText)
	{
		this.baseUnitText = baseUnitText;
	}

	public BigDecimal getProductPrice()
	{
		return productPrice;
	}

	public void setProductPrice(BigDecimal productPrice)
	{
		this.productPrice = productPrice;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public void setSubscription(int subscription)
	{
		this.subscription = subscription;
	}

	public BigDecimal getProductDisplayPrice()
	{
		return productDisplayPrice;
	}

	public BigDecimal getShippingFee()
	{
		return shippingFee;
	}

	public void setShippingFee(BigDecimal shippingFee)
	{
		this.shippingFee = shippingFee;
	}

	public int getShoppingCartId()
	{
		return shoppingCartId;
	}

	public void setShoppingCartId(int shoppingCartId)
	{
		this.shoppingCartId = shoppingCartId;
	}

	public BigDecimal getDiscount()
	{
		return discount;
	}

	public void setDiscount(BigDecimal discount)
	{
		this.discount = discount;
	}

	public void setDiscountText(String discountText)
	{
		this.discountText = discountText;
	}

	public String getPictureUrl()
	{
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl)
	{
		this.pictureUrl = pictureUrl;
	}

	public PromotionOption getPromotionOption()
	{
		return promotionOption;
	}

	public void setPromotionOption(PromotionOption promotionOption)
	{
		this.promotionOption = promotionOption;
	}

	public DealOfTheWeek getDeal()
	{
		return deal;
	}

	public void setDeal(DealOfTheWeek deal)
	{
		this.deal = deal;
	}

	/**
	 * BigDecimal(String) throws NumberFormatException on text that is not a number and
	 * NullPointerException on null; "129.50" keeps its scale of two.
	 */
	public void setProductDisplayPrice(String productDisplayPrice)
	{
		this.productDisplayPrice = new BigDecimal(productDisplayPrice);
	}

	/**
	 * Unit price times amount, before the line discount.
	 */
	public BigDecimal getTotalPrice()
	{
		// Example: price 49.50 and amount 3 give 148.50, keeping the price's scale because the
		// amount converts with scale zero.
		return productPrice.multiply(new BigDecimal(amount));
	}
}
