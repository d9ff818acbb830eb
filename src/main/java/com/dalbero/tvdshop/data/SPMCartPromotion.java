/*
 * Serializable promotion tied to a cart line: the cart id, the product id, a discount and its
 * display text. The discount is a BigDecimal, so amounts keep their exact decimal places.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class SPMCartPromotion implements Serializable
{
	private int cartId;
	private int productId;
	private BigDecimal discount;
	private String promotionText;

	public void setCartId(int cartId)
	{
		this.cartId = cartId;
	}

	public int getProductId()
	{
		return productId;
	}

	public void setProductId(int productId)
	{
		this.productId = productId;
	}

	public void setDiscount(BigDecimal discount)
	{
		this.discount = discount;
	}

	public void setPromotionText(String promotionText)
	{
		this.promotionText = promotionText;
	}
}
