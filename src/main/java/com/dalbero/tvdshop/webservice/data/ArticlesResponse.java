/*
 * Holds one article's id, link, detail text, title and picture URL, each filled in through its
 * setter.
 */
package com.dalbero.tvdshop.webservice.data;

public class ArticlesResponse
{
	private int articleId;
	private String link;
	private String detail;
	private String title;
	private String pictureUrl;

	public void setArticleId(int articleId)
	{
		this.articleId = articleId;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setPictureUrl(String pictureUrl)
	{
		this.pictureUrl = pictureUrl;
	}
}
