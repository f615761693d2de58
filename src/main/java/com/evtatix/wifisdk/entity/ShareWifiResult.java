package com.evtatix.wifisdk.entity;

/**
 * The server's reply to a shared hotspot.
 */
public class ShareWifiResult {

	private int status;
	private String msg;

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}
