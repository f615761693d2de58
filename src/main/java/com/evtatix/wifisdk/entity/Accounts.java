package com.evtatix.wifisdk.entity;

/**
 * A carrier account handed out by the server for one login.
 */
public class Accounts {

	private int id;
	private String account;
	private String password;
	private String authRegion;

	public int getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public String getAuthRegion() {
		return authRegion;
	}
}
