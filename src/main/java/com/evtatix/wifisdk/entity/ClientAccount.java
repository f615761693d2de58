package com.evtatix.wifisdk.entity;

/**
 * 
 * 伴侣账户
 * 
 * 
 */
public class ClientAccount {
	/**
	 * The ints default to 0 and the strings to null when built with the no-argument constructor.
	 */
	private int id; // 用户id
	private int apid; // Ap 编号
	/**
	 * Despite its comment, this field holds only the account; the password is kept in the next
	 * field.
	 */
	private String account;// 账号密码
	private String password;
	private String authRegion;// 区域（限制区域）
	private String region;// 地区
	private String city;
	private String province;
	private String nation;// 国家

	public ClientAccount() {
	}

	/**
	 * Sets only apid, account and password; id stays 0 and the region fields stay null.
	 */
	public ClientAccount(int apid, String account, String password) {
		this.apid = apid;
		this.account = account;
		this.password = password;
	}

	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * @return the apid
	 */
	public int getApid() {
		return apid;
	}

	/**
	 * @return the authRegion
	 */
	public String getAuthRegion() {
		return authRegion;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the nation
	 */
	public String getNation() {
		return nation;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the province
	 */
	public String getProvince() {
		return province;
	}

	/**
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * @param account
	 *            the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * @param apid
	 *            the apid to set
	 */
	public void setApid(int apid) {
		this.apid = apid;
	}

	/**
	 * @param authRegion
	 *            the authRegion to set
	 */
	public void setAuthRegion(String authRegion) {
		this.authRegion = authRegion;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param nation
	 *            the nation to set
	 */
	public void setNation(String nation) {
		this.nation = nation;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param province
	 *            the province to set
	 */
	public void setProvince(String province) {
		this.province = province;
	}

	/**
	 * @param region
	 *            the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The password is left out of this text.
		return "ClientAccount [id=" + id + ", apid=" + apid + ", account="
				+ account + ", authRegion=" + authRegion + ", region=" + region
				+ ", city=" + city + ", province=" + province + ", nation="
				+ nation + "]";
	}

}
