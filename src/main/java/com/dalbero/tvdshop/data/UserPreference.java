/*
 * Holds a user's profile choices (gender, age and income ranges, category ids, contact fields,
 * status, birth month and year, picture, family size, a Facebook binding flag). It also builds a
 * URL-encoded query string from them. The copy constructor gives the new object its own categories
 * list, while the scalar and string fields are shared values. Range values are turned into text
 * through Application lookups, and gender is mapped inline. Status, birth date, picture, family
 * member count and the Facebook flag are kept here but not written by toParameters.
 */
package com.dalbero.tvdshop.data;

import com.dalbero.tvdshop.Application;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UserPreference implements Serializable
{
	private int gender;
	private int ageRange;
	private ArrayList<Integer> categories;
	private int incomeRange;
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private int status;
	private int dobYear;
	private int dobMonth;
	private String picture;
	private int familyMember;
	private boolean facebookBind;
	
	public UserPreference()
	{
		// Starting with an empty list lets toParameters and the copy constructor call size() on a
		// fresh object.
		categories = new ArrayList<Integer>();
	}
	
	/**
	 * Copies every field from the model. Categories go into a new list, so later edits to either
	 * object's list do not affect the other.
	 */
	public UserPreference(UserPreference modelPreference)
	{
		categories = new ArrayList<Integer>();
		
		this.gender = modelPreference.gender;
		this.ageRange = modelPreference.ageRange;
		this.incomeRange = modelPreference.incomeRange;
		this.firstName = modelPreference.firstName;
		this.lastName = modelPreference.lastName;
		this.email = modelPreference.email;
		this.phone = modelPreference.phone;
		this.status = modelPreference.status;
		this.dobYear = modelPreference.dobYear;
		this.dobMonth = modelPreference.dobMonth;
		this.picture = modelPreference.picture;
		this.familyMember = modelPreference.familyMember;
		this.facebookBind = modelPreference.facebookBind;
		
		for (int i = 0; i < modelPreference.categories.size(); i++)
		{
			categories.add(modelPreference.categories.get(i));
		}
		
		if (status == 0)
		{
			for (int i = 0; i < 10; i++) 
			{
				Application.getInstance().alertUnhandledMessage("[1]Status is 0 now, throwing exception");
			}
			
			Thread.dumpStack();
		}
		
	}
	
	public int getGender()
	{
		return gender;
	}
	
	public String getGenderText()
	{
		// Only 1 and 2 get their own labels; 0, negative or any other value falls through to the
		// third label.
		return (gender == 1) ? "ชาย" : (gender == 2) ? "หญิง" : "ไม่ระบุ"; 
	}
	
	public void setGender(int gender)
	{
		this.gender = gender;
	} 
	
	public int getAgeRange()
	{
		return ageRange; 
	}
	
	public String getAgeRangeText()
	{
		// The int range is resolved by Application, so its valid values are defined there, not
		// here.
		return Application.getInstance().getAgeRangeText(ageRange);
	}
	
	public void setAgeRange(int ageRange)
	{
		this.ageRange = ageRange;
	}
	
	public ArrayList<Integer> getCategories()
	{
		return categories;
	}
	
	public void setCategories(ArrayList<Integer> categories)
	{
		this.categories = categories;
	}
	
	/**
	 * URL-encodes text as UTF-8. If the charset were rejected, the stack trace is printed and the
	 * raw text is returned unencoded.
	 */
	private String encodeString(String original)
	{
		try 
		{
			return URLEncoder.encode(original, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		return original;
	}
	
	
	/**
	 * Builds an unprefixed query string in a fixed order. Names, email and phone are encoded,
	 * while gender, age range, income range and category ids are written as raw ints. Example:
	 * gender 1, ageRange 2, firstName "A B", lastName "C", email "e", phone "9", incomeRange 3,
	 * categories [4, 7] gives
	 * "gender=1&ageRange=2&firstName=A+B&lastName=C&email=e&phone=9&incomeRange=3&categories=4,7".
	 */
	public String toParameters()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("gender=" + gender);
		sb.append( "&ageRange=" + ageRange);
		sb.append("&firstName=" + encodeString(firstName));
		sb.append("&lastName=" + encodeString(lastName));
		sb.append("&email=" + encodeString(email));
		sb.append("&phone=" + encodeString(phone));
		sb.append("&incomeRange=" + incomeRange);
		
		// With no categories, the key is left out entirely rather than sent empty.
		if (categories.size() > 0)
		{
			sb.append("&categories=");
			for (int i = 0; i < categories.size(); i++)
			{
				sb.append(String.valueOf(categories.get(i)) + ",");
			}
			
			// Each id is written with a trailing comma, so the last comma is removed: [4, 7]
			// becomes "4,7,", then "4,7".
			sb.deleteCharAt(sb.length()-1);
		}
		
		return sb.toString();
	}
	
	public String getFirstName()
	{
		return firstName;
	}
	
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	public String getLastName()
	{
		return lastName;
	}
	
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
		
		if (status == 0)
		{
			Application.getInstance().alertUnhandledMessage("[2]Status is 0 now, throwing exception");
			
			Thread.dumpStack();
		}
	}
	
	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public int getIncomeRange()
	{
		return incomeRange;
	}

	public void setIncomeRange(int incomeRange)
	{
		this.incomeRange = incomeRange;
	}
	
	public String getIncomeRangeText()
	{
		return Application.getInstance().getIncomeRangeText(incomeRange);
	}

	public int getDobYear()
	{
		return dobYear;
	}
	
	public void setDobYear(int dobYear)
	{
		this.dobYear = dobYear;
	}
	
	public int getDobMonth()
	{
		return dobMonth;
	}
	
	public void setDobMonth(int dobMonth)
	{
		this.dobMonth = dobMonth;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public int getFamilyMember() {
		return familyMember;
	}

	public void setFamilyMember(int familyMember) {
		this.familyMember = familyMember;
	}

	/**
	 * Uses a get prefix rather than is for this boolean, unlike the other data classes.
	 */
	public boolean getFacebookBind() {
		return facebookBind;
	}

	public void setFacebookBind(boolean facebookBind) {
		this.facebookBind = facebookBind;
	}
	
}
