package com.evtatix.wifisdk.entity;

/**
 * Where the user last connected (see CommonUtils.getAddress). Every part is "" until known.
 */
public class Address {

	private String nation = "";
	private String province = "";
	private String city = "";
	private String district = "";
	private String street = "";
	private String streetNumber = "";
	private String latitude = "";
	private String longitude = "";

	public String getNation() {
		return nation;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
