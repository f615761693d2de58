package com.evtatix.wifisdk.entity;

import java.util.List;

/**
 * One item holds a single apid, type and psk, but lists of SSIDs and MACs. It can therefore cover
 * several networks, unlike Ap, which holds one of each.
 */
public class ApListItme {

	private int apid;
	private int apType;
	private String psk;
	/**
	 * Locations nest as a list of Nation, each with its own Province list. Every list here stays
	 * null until set.
	 */
	private List<Nation> supportLocation;
	private List<String> ssid;
	private List<String> mac;

	/**
	 * @return the apType
	 */
	public int getApType() {
		return apType;
	}

	/**
	 * @return the apid
	 */
	public int getApid() {
		return apid;
	}

	/**
	 * @return the mac
	 */
	public List<String> getMac() {
		return mac;
	}

	/**
	 * @return the psk
	 */
	public String getPsk() {
		return psk;
	}

	/**
	 * @return the ssid
	 */
	public List<String> getSsid() {
		return ssid;
	}

	/**
	 * @return the supportLocation
	 */
	public List<Nation> getSupportLocation() {
		return supportLocation;
	}

	/**
	 * @param apType
	 *            the apType to set
	 */
	public void setApType(int apType) {
		this.apType = apType;
	}

	/**
	 * @param apid
	 *            the apid to set
	 */
	public void setApid(int apid) {
		this.apid = apid;
	}

	/**
	 * @param mac
	 *            the mac to set
	 */
	public void setMac(List<String> mac) {
		this.mac = mac;
	}

	/**
	 * @param psk
	 *            the psk to set
	 */
	public void setPsk(String psk) {
		this.psk = psk;
	}

	/**
	 * @param ssid
	 *            the ssid to set
	 */
	public void setSsid(List<String> ssid) {
		this.ssid = ssid;
	}

	/**
	 * @param supportLocation
	 *            the supportLocation to set
	 */
	public void setSupportLocation(List<Nation> supportLocation) {
		this.supportLocation = supportLocation;
	}

	@Override
	public String toString() {
		return "ApListItme{" +
				"apid=" + apid +
				", apType=" + apType +
				", psk='" + psk + '\'' +
				", supportLocation=" + supportLocation +
				", ssid=" + ssid +
				", mac=" + mac +
				'}';
	}
}
