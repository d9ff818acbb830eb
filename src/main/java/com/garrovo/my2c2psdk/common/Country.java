package com.garrovo.my2c2psdk.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A card-issuing country: ISO code (lower case, also the name of its flag drawable), English name,
 * and the ISO numeric code and symbol of its currency. The list ships as the class-path resource
 * countries.txt beside this class, one "code|name|currencyCode|currencySymbol" line a country.
 */
public class Country implements Parcelable {

	/**
	 * Shared list, null until loadCountries runs.
	 */
	private static ArrayList<Country> countries = null;

	private String code;
	private String name;
	private String currencyCode;
	private String currencySymbol;

	private Country(String code, String name, String currencyCode, String currencySymbol) {
		this.code = code;
		this.name = name;
		this.currencyCode = currencyCode;
		this.currencySymbol = currencySymbol;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public static ArrayList<Country> getCountries() {
		return countries;
	}

	/**
	 * Reads the country list. A missing or unreadable resource leaves an empty list.
	 */
	public static void loadCountries() {
		ArrayList<Country> list = new ArrayList<Country>();

		try (InputStream is = Country.class.getResourceAsStream("countries.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\\|", -1);
				if (fields.length == 4) {
					list.add(new Country(fields[0], fields[1], fields[2], fields[3]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		countries = list;
	}

	/**
	 * Symbol of the currency with this ISO numeric code (e.g. "764" gives "฿"). An unknown code is
	 * returned as it is.
	 */
	public static String getCurrencySymbol(String currencyCode) {
		if (countries == null) {
			loadCountries();
		}

		for (Country country : countries) {
			if (country.currencyCode.equals(currencyCode)) {
				return country.currencySymbol;
			}
		}

		return currencyCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { code, name, currencyCode, currencySymbol });
	}

	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel in) {
			String[] values = in.createStringArray();
			return new Country(values[0], values[1], values[2], values[3]);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};
}
