/*
 * Serializable holder for a news entry: an int push id, a link, an expose-token flag, and float
 * width and height. The setters store values as given.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class SPMNewsData implements Serializable {
	private int pushId;
	private String link;
	/**
	 * The field starts with a capital letter, but its accessors are isExposeToken and
	 * setExposeToken.
	 */
	private boolean ExposeToken;
	private float height;
	private float width;
	
	public SPMNewsData()
	{
		
	}
	
	public int getPushId() {
		return pushId;
	}
	public void setPushId(int pushId) {
		this.pushId = pushId;
	}
	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public boolean isExposeToken()
	{
		return ExposeToken;
	}

	public void setExposeToken(boolean exposeToken)
	{
		ExposeToken = exposeToken;
	}

	public float getHeight()
	{
		return height;
	}

	public void setHeight(float height)
	{
		this.height = height;
	}

	public float getWidth()
	{
		return width;
	}

	public void setWidth(float width)
	{
		this.width = width;
	}
}
