/*
 * Serializable product record filled field by field through setters: names, prices, pictures,
 * flags, options, promotions, a deal, size texts, warranty, brand, status and subscription
 * settings. Brand, status, the two int option arrays and the subscription fields have setters only
 * here. Getters hand back the stored arrays and lists themselves, so changes made through them
 * change the product.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Serializable product. Available starts true and Options starts as an empty list, because
 * the detail screen reads both without checks and not every reply carries them.
 */
public class Product implements Serializable
{
	private int id;
	private String name;
	private String title;
	private String description;
	/**
	 * Both prices are BigDecimal and stay null until set, unlike the defaulted available flag and
	 * option list.
	 */
	private BigDecimal displayPrice;
	private BigDecimal price;
	private String[] pictures;
	private boolean wish;
	private boolean available = true;
	private ArrayList<ProductOption> options = new ArrayList<ProductOption>();
	/**
	 * Has no default, so getPromotionOptions returns null until a setter fills it.
	 */
	private ArrayList<PromotionOption> promotionOptions;
	private DealOfTheWeek deal;
	private boolean famous;
	private String remark;
	/**
	 * Dimensions, unit size and weight are kept as text exactly as given. Nothing here parses them
	 * into numbers or units.
	 */
	private String width;
	private String height;
	private String depth;
	private String unitSize;
	private String weight;
	private String warranty;
	private int brand;
	private int status;
	/**
	 * Both int arrays stay null until set, and nothing here reads them back.
	 */
	private int[] amountOptions;
	private int[] subscriptOptions;
	/**
	 * The unit is kept both as an int and, separately, as text. Nothing here keeps the two in
	 * step.
	 */
	private int subscriptionUnit;
	private String subscriptionUnitText;
	private String baseUnitText;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public BigDecimal getDisplayPrice()
	{
		return displayPrice;
	}

	public void setDisplayPrice(BigDecimal displayPrice)
	{
		this.displayPrice = displayPrice;
	}

	public BigDecimal getPrice()
	{
		return price;
	}

	public void setPrice(BigDecimal price)
	{
		this.price = price;
	}

	public String[] getPictures()
	{
		return pictures;
	}

	/**
	 * Stores the array as given, so the caller and the product share it.
	 */
	public void setPictures(String[] pictures)
	{
		this.pictures = pictures;
	}

	public boolean getWish()
	{
		return wish;
	}

	public void setWish(boolean wish)
	{
		this.wish = wish;
	}

	public boolean getAvailable()
	{
		return available;
	}

	public void setAvailable(boolean available)
	{
		this.available = available;
	}

	public ArrayList<ProductOption> getOptions()
	{
		return options;
	}

	/**
	 * Passing null replaces the empty default list, after which getOptions returns null. An empty
	 * list keeps it non-null.
	 */
	public void setOptions(ArrayList<ProductOption> options)
	{
		this.options = options;
	}

	public ArrayList<PromotionOption> getPromotionOptions()
	{
		return promotionOptions;
	}

	public void setPromotionOptions(ArrayList<PromotionOption> promotionOptions)
	{
		this.promotionOptions = promotionOptions;
	}

	public DealOfTheWeek getDeal()
	{
		return deal;
	}

	public void setDeal(DealOfTheWeek deal)
	{
		this.deal = deal;
	}

	public boolean isFamous()
	{
		return famous;
	}

	public void setFamous(boolean famous)
	{
		this.famous = famous;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return height;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}

	public String getDepth()
	{
		return depth;
	}

	public void setDepth(String depth)
	{
		this.depth = depth;
	}

	public String getUnitSize()
	{
		return unitSize;
	}

	public void setUnitSize(String unitSize)
	{
		this.unitSize = unitSize;
	}

	public String getWeight()
	{
		return weight;
	}

	public void setWeight(String weight)
	{
		this.weight = weight;
	}

	public String getWarranty()
	{
		return warranty;
	}

	public void setWarranty(String warranty)
	{
		this.warranty = warranty;
	}

	public void setBrand(int brand)
	{
		this.brand = brand;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setAmountOptions(int[] amountOptions)
	{
		this.amountOptions = amountOptions;
	}

	public void setSubscriptOptions(int[] subscriptOptions)
	{
		this.subscriptOptions = subscriptOptions;
	}

	public void setSubscriptionUnit(int subscriptionUnit)
	{
		this.subscriptionUnit = subscriptionUnit;
	}

	public void setSubscriptionUnitText(String subscriptionUnitText)
	{
		this.subscriptionUnitText = subscriptionUnitText;
	}

	public void setBaseUnitText(String baseUnitText)
	{
		this.baseUnitText = baseUnitText;
	}
}
