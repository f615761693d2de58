package com.evtatix.wifisdk.entity;

import java.util.List;

/**
 * The server's reply to the nearby hotspot query: {status, fields: {list}}.
 */
public class ShareWifiServerData {

	private int status;
	private ListFields fields;

	public int getStatus() {
		return status;
	}

	public ListFields getFields() {
		return fields;
	}

	public static class ListFields {

		private List<ShareWifi> list;

		public List<ShareWifi> getList() {
			return list;
		}
	}
}
