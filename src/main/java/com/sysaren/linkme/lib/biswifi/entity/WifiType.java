/*
 * Maps provider ids, as carried in an item's appId, to provider types. fromAppId checks prefixes
 * before exact ids: "20..." gives Universal, "30..." gives ChuLian, and "11..." gives Shared. The
 * one exception is "11020", which falls through to the id loop and matches TestShared. An id such
 * as "10003" matches Cmcc in the loop, and anything else is UnKnown. isSupport accepts only eight
 * listed types.
 */
package com.sysaren.linkme.lib.biswifi.entity;

public enum WifiType {
	UnKnown("UnKnown"), // 未知热点
	BeiWei("10001"),
	ChinaNet("10002"),
	Cmcc("10003"),
	ChinaUnicom("10004"),
	Exands("10005"),
	FengChuan("10006"),
	PinganNet("10007"),
	CmccCard("10008"),
	NewBridge("10009"),
	ChinaUnicomPort("10010"),
	CtmWifi("10011"),
	ChuLian("10013"),
	HkCsl("10014"),
	HkCmccWeb("10015"),
	FreeGoVWifi("10016"),
	WifiGo("10017"),
	ShangHu("10018"),

	Thailand("10030"),

	Shared("11000"), // 分享热点

	TestShared("11020"),

	Universal("20001");

	String id;

	WifiType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public static boolean isSupport(WifiType wifiType) {
		return wifiType == ChinaNet || wifiType == Cmcc
				|| wifiType == FengChuan || wifiType == ChuLian
				|| wifiType == ShangHu || wifiType == Shared
				|| wifiType == TestShared || wifiType == Universal;
	}

	public static WifiType fromAppId(String appId) {
		if (appId == null || appId.length() <= 0) {
			return UnKnown;
		}
		if (appId.startsWith("20")) {
			return Universal;
		} else if (appId.startsWith("30")) {
			return ChuLian;
		} else if (appId.startsWith("11") && !appId.equals("11020")) {
			return Shared;
		}
		for (WifiType wifiType : WifiType.values()) {
			if (wifiType.id.equalsIgnoreCase(appId)) {
				return wifiType;
			}
		}
		return UnKnown;
	}
}
