package com.evtatix.wifisdk.entity;

/**
 * A server account that failed to log in, reported back with the portal's error.
 */
public class ApAccount {

	private int accountId;
	private String account;
	private String password;
	private String error;
	private String msg;

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
