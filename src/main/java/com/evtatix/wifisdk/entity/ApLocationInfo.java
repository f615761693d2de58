package com.evtatix.wifisdk.entity;

/**
 * Describes one AP together with the reporting device's location, address and client details.
 */
public class ApLocationInfo {
	private int apid;
	private int businessType;
	private String ssid;
	private String mac;
	private String psk;
	/**
	 * 认证方式
	 */
	private String security;
	/**
	 * 是否可以用 0 可以，其他的不可以
	 */
	private int active;

	private int connected;
	/**
	 * 断开原因
	 */
	private int reason;

	/**
	 * Coordinates are kept as strings here, unlike the doubles used when querying nearby APs.
	 */
	private String longitude;
	private String latitude;
	private String token;
	private String clientVersion;
	private String district;
	private String street;
	private String streetNumber;
	private String city;
	private String province;
	/**
	 * Integer fields default to 0 when never set, so 0 can't be told apart from an unset value.
	 */
	private int geoSupplier;
	private int userId;
	private int os;
	private String time;

	/**
	 * @return the active
	 */
	public int getActive() {
		return active;
	}

	/**
	 * @return the apid
	 */
	public int getApid() {
		return apid;
	}

	/**
	 * @return the businessType
	 */
	public int getBusinessType() {
		return businessType;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Comparing exact classes means an instance of a subclass never equals an ApLocationInfo.
		if (o != null && getClass() == o.getClass()) {
			ApLocationInfo a = (ApLocationInfo) o;
			// Both MAC and SSID must match exactly, case included, unlike Ap.equals, which
			// normalizes the BSSID. This object's mac and ssid must be non-null. The apid and
			// location fields play no part.
			if (mac.equals(a.getMac()) && ssid.equals(a.getSsid())) {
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
		int result = mac == null ? 0 : mac.hashCode();
		return 31 * result + (ssid == null ? 0 : ssid.hashCode());
	}

	/**
	 * @return the clientVersion
	 */
	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * @return the connected
	 */
	public int getConnected() {
		return connected;
	}

	/**
	 * @return the district
	 */
	public String getDistrict() {
		return district;
	}

	/**
	 * @return the geoSupplier
	 */
	public int getGeoSupplier() {
		return geoSupplier;
	}

	/**
	 * @return the latitude
	 */
	public String getLatitude() {

		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public String getLongitude() {

		return longitude;
	}

	/**
	 * @return the mac
	 */
	public String getMac() {
		return mac;
	}

	/**
	 * @return the os
	 */
	public int getOs() {
		return os;
	}

	/**
	 * @return the province
	 */
	public String getProvince() {
		return province;
	}

	/**
	 * @return the psk
	 */
	public String getPsk() {
		return psk;
	}

	/**
	 * @return the reason
	 */
	public int getReason() {
		return reason;
	}

	/**
	 * @return the security
	 */
	public String getSecurity() {
		return security;
	}

	/**
	 * @return the ssid
	 */
	public String getSsid() {
		return ssid;
	}

	/**
	 * @return the street
	 */
	public String getStreet() {
		return street;
	}

	/**
	 * @return the streetNumber
	 */
	public String getStreetNumber() {
		return streetNumber;
	}

	/**
	 * @return the time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(int active) {
		this.active = active;
	}

	/**
	 * @param apid
	 *            the apid to set
	 */
	public void setApid(int apid) {
		this.apid = apid;
	}

	/**
	 * @param businessType
	 *            the businessType to set
	 */
	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @param clientVersion
	 *            the clientVersion to set
	 */
	public void setClientVersion(String clientVersion) {

		this.clientVersion = clientVersion;
	}

	/**
	 * @param connected
	 *            the connected to set
	 */
	public void setConnected(int connected) {
		this.connected = connected;
	}

	/**
	 * @param district
	 *            the district to set
	 */
	public void setDistrict(String district) {
		this.district = district;
	}

	/**
	 * @param geoSupplier
	 *            the geoSupplier to set
	 */
	public void setGeoSupplier(int geoSupplier) {
		this.geoSupplier = geoSupplier;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(String latitude) {

		this.latitude = latitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(String longitude) {

		this.longitude = longitude;
	}

	/**
	 * @param mac
	 *            the mac to set
	 */
	public void setMac(String mac) {

		this.mac = mac;
	}

	/**
	 * @param os
	 *            the os to set
	 */
	public void setOs(int os) {
		this.os = os;
	}

	/**
	 * @param province
	 *            the province to set
	 */
	public void setProvince(String province) {
		this.province = province;
	}

	/**
	 * @param psk
	 *            the psk to set
	 */
	public void setPsk(String psk) {

		this.psk = psk;
	}

	/**
	 * @param reason
	 *            the reason to set
	 */
	public void setReason(int reason) {
		this.reason = reason;
	}

	/**
	 * @param security
	 *            the security to set
	 */
	public void setSecurity(String security) {

		this.security = security;
	}

	/**
	 * @param ssid
	 *            the ssid to set
	 */
	public void setSsid(String ssid) {

		this.ssid = ssid;
	}

	/**
	 * @param street
	 *            the street to set
	 */
	public void setStreet(String street) {
		this.street = street;
	}

	/**
	 * @param streetNumber
	 *            the streetNumber to set
	 */
	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {

		this.token = token;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

}
