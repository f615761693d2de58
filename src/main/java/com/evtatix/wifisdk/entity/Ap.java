package com.evtatix.wifisdk.entity;

/**
 * 
 * ap账户
 * 
 * 
 */
public class Ap {

	private int apid; // Ap 编号
	private int apType;// ap的类型（分享，非分享等）
	private String ssid; // 热点wifi名称
	private String bssid; // 热点wifi mac
	private String psk; // 热点wifi密码
	private String capabilities;

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Only the BSSID is compared, with colons removed, case ignored and outer spaces trimmed.
		// "AA:BB:CC:DD:EE:FF" equals "aabbccddeeff". Both objects need a non-null BSSID, or this
		// throws.
		if (o != null&&(o instanceof Ap)) {
			Ap a = (Ap) o;
			String m = a.getBssid().replace(":", "").toLowerCase().trim();
			String n = bssid.replace(":", "").toLowerCase().trim();
			if (n.equals(m)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Built from the BSSID in the same form that equals compares.
		if (bssid == null) {
			return super.hashCode();
		}
		return bssid.replace(":", "").toLowerCase().trim().hashCode();
	}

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
	 * @return the bssid
	 */
	public String getBssid() {
		return bssid;
	}

	/**
	 * @return the capabilities
	 */
	public String getCapabilities() {
		return capabilities;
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
	public String getSsid() {
		return ssid;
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
	 * @param bssid
	 *            the bssid to set
	 */
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	/**
	 * @param capabilities
	 *            the capabilities to set
	 */
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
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
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Capabilities is left out of this text.
		return "Ap [apid=" + apid + ", apType=" + apType + ", ssid=" + ssid
				+ ", bssid=" + bssid + ", psk=" + psk + "]";
	}

}
