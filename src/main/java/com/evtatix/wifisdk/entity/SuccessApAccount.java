package com.evtatix.wifisdk.entity;

/**
 * The server account that logged in.
 */
public class SuccessApAccount {

	private int accountId;

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
}
