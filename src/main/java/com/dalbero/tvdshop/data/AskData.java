/*
 * Serializable record of an id and a class name, filled through its two setters.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class AskData implements Serializable
{
	private int id;
	private String className;

	public void setId(int id)
	{
		this.id = id;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}
}
