package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Serializable customer address. toString() gives the form parameters that UpdateCustomerAddress
 * takes, named after the keys of the Address reply, with URL-encoded values (null sends as "").
 */
public class CustomerAddress implements Serializable
{
	private String building;
	private String number;
	private String moo;
	private String road;
	private String soi;
	private String receiverName;
	private String receiverPhoneNumber;
	private String postCode;
	private int province;
	private int district;
	private int subDistrict;
	private String provinceText;
	private String districtText;
	private String subDistrictText;

	public CustomerAddress()
	{
		
	}

	public String getBuilding()
	{
		return building;
	}

	public void setBuilding(String building)
	{
		this.building = building;
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getMoo()
	{
		return moo;
	}

	public void setMoo(String moo)
	{
		this.moo = moo;
	}

	public String getRoad()
	{
		return road;
	}

	public void setRoad(String road)
	{
		this.road = road;
	}

	public String getSoi()
	{
		return soi;
	}

	public void setSoi(String soi)
	{
		this.soi = soi;
	}

	public String getReceiverName()
	{
		return receiverName;
	}

	public void setReceiverName(String receiverName)
	{
		this.receiverName = receiverName;
	}

	public String getReceiverPhoneNumber()
	{
		return receiverPhoneNumber;
	}

	public void setReceiverPhoneNumber(String receiverPhoneNumber)
	{
		this.receiverPhoneNumber = receiverPhoneNumber;
	}

	public void setPostCode(String postCode)
	{
		this.postCode = postCode;
	}

	public int getProvince()
	{
		return province;
	}

	public void setProvince(int province)
	{
		this.province = province;
	}

	public int getDistrict()
	{
		return district;
	}

	public void setDistrict(int district)
	{
		this.district = district;
	}

	public int getSubDistrict()
	{
		return subDistrict;
	}

	public void setSubDistrict(int subDistrict)
	{
		this.subDistrict = subDistrict;
	}

	public void setProvinceText(String provinceText)
	{
		this.provinceText = provinceText;
	}

	public void setDistrictText(String districtText)
	{
		this.districtText = districtText;
	}

	public void setSubDistrictText(String subDistrictText)
	{
		this.subDistrictText = subDistrictText;
	}

	/**
	 * True when other holds the same address and receiver. The province, district and sub-district
	 * are compared by id; their texts and the post code follow from those. A null other is never
	 * equal.
	 */
	public boolean isEqualValue(CustomerAddress other)
	{
		return other != null && same(building, other.building) && same(number, other.number)
				&& same(moo, other.moo) && same(road, other.road) && same(soi, other.soi)
				&& province == other.province && district == other.district && subDistrict == other.subDistrict
				&& same(receiverName, other.receiverName) && same(receiverPhoneNumber, other.receiverPhoneNumber);
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The address on one line for the order list: number, building, moo, soi, road, sub-district,
	 * district, province and post code, separated by spaces. Empty or unset parts are left out.
	 */
	public String format()
	{
		StringBuilder builder = new StringBuilder();
		for (String part : new String[] { number, building, moo, soi, road, subDistrictText, districtText, provinceText, postCode })
		{
			if (part != null && !part.trim().isEmpty())
				builder.append(builder.length() > 0 ? " " : "").append(part.trim());
		}
		return builder.toString();
	}

	@Override
	public String toString()
	{
		return "Building=" + encode(building) + "&Number=" + encode(number) + "&Moo=" + encode(moo)
				+ "&Road=" + encode(road) + "&Soi=" + encode(soi) + "&Province=" + province
				+ "&District=" + district + "&SubDistrict=" + subDistrict
				+ "&ReceiverName=" + encode(receiverName) + "&PhoneNumber=" + encode(receiverPhoneNumber);
	}

	private static String encode(String value)
	{
		try
		{
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}
}
