package com.evtatix.wifisdk.entity;

/**
 * A hotspot near the user, from the server's nearby list (a key_wifi row of ApCache).
 */
public class ShareWifi {

	private int apid;
	private int apType;
	private String ssid;
	private String mac;
	private String psk;
	private String security;
	private String latitude;
	private String longitude;
	private int grade;
	private int share;

	public int getApid() {
		return apid;
	}

	public int getApType() {
		return apType;
	}

	public String getSsid() {
		return ssid;
	}

	public String getMac() {
		return mac;
	}

	public String getPsk() {
		return psk;
	}

	public String getSecurity() {
		return security;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public int getGrade() {
		return grade;
	}

	/** 1 when the hotspot's password was shared by a user. */
	public int getShare() {
		return share;
	}
}
