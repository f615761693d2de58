/*
 * Holds one scanned or known Wi-Fi access point: its identity, security, signal, password data,
 * provider type and connection history. Equality, channel and band are worked out by WifiUtils
 * helpers from the stored ssid, bssid and frequency. Fields are public and set directly by
 * callers; only ssid, bssid and id are filled by the constructor. Static helpers compare the gbd
 * ranking values and turn capability strings into the SECURITY_ constants.
 */
package com.sysaren.linkme.lib.biswifi.entity;

import android.net.wifi.ScanResult;

import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WItem {
	/**
	 * Values stored in security, which stays SECURITY_UNKNOWN until a caller sets it.
	 */
	public static final int SECURITY_UNKNOWN = -1; // 安全类型未知
	public static final int SECURITY_NONE = 0; // 没密码
	public static final int SECURITY_WEP = 1; // 使用WEP加密
	public static final int SECURITY_PSK = 2; // 使用PSK加密
	public static final int SECURITY_EAP = 3; // 使用EAP协议加密

	/**
	 * Tri-state values for paSupport, which starts as PA_SUPPORTED_UNKNOWN.
	 */
	public static final int PA_SUPPORTED_UNKNOWN = -1;
	public static final int PA_SUPPORTED_FALSE = 0;
	public static final int PA_SUPPORTED_TRUE = 1;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	public static boolean equalsSSID(String ssid1, String ssid2) {
		return WifiUtils.isSameSsid(ssid1, ssid2);
	}

	public static boolean equalsBSSID(String bssid1, String bssid2) {
		return WifiUtils.isSameSsidIgnoreCase(bssid1, bssid2);
	}

	public static int getSecurityByCapabilities(String capabilities) {
		return WifiUtils.getSecurityFromCapabilities(capabilities);
	}

	public WItem(String ssid, String bssid) {
		this.ssid = ssid;
		this.bssid = bssid;
		// id is computed once, from ssid followed by bssid. Later changes to the public ssid or
		// bssid fields do not update it, and a null part enters the hash input as the text "null".
		id = SecureUtils.sha1Sorted(this.ssid + this.bssid);
	}

	public int getChannel() {
		return WifiUtils.frequencyToChannel(frequency);
	}

	public boolean is24GHz() {
		return WifiUtils.is24GHz(frequency);
	}

	public boolean is5GHz() {
		return WifiUtils.is5GHz(frequency);
	}

	@Override
	public boolean equals(Object thatObject) {
		// Both ssid and bssid must match; every other field, including id, is ignored.
		return this == thatObject
				|| (thatObject instanceof WItem
						&& equalsSSID(this.ssid, ((WItem) thatObject).ssid) && equalsBSSID(
						this.bssid, ((WItem) thatObject).bssid));
	}

	/**
	 * Based on the BSSID only, compared without case, so it stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		return bssid == null ? 0 : bssid.toLowerCase(Locale.US).hashCode();
	}

	public String id;
	public String ssid;
	public String bssid;
	public boolean preShared;
	public boolean isPwdCorrect;
	public String pwd;
	public String shKey;
	public String capabilities;
	public int level;
	public int frequency;
	public int security = SECURITY_UNKNOWN;
	public String appId;
	public String shopId;
	public String shopApNum;
	public String shopName;
	public String shopUserId;

	public String pwdEncode;
	public String source;

	public WifiType wifiType = WifiType.UnKnown;
	public int paSupport = PA_SUPPORTED_UNKNOWN;
	/**
	 * Holds GradeType bit values.
	 */
	public int gradeType = GradeType.GRADE_LV0;
	public String gbdHeavy;
	public double gbdScore = -1;
	public String gbdExtra;
	public Integer lastConnectStatus = 0;
	public Long lastConnectTime = 0L;
	public String lastDecisionTag;
	public int lastDecisionValue = -1;

	public ScanResult scanResult;

	public static int compareGBDHeavy(String gbd1, String gbd2) {
		// Null or empty values count as "0", and the strings are then compared by character, not
		// by number: comparing "10" with "9" gives a negative result because '1' < '9'.
		gbd1 = gbd1 == null || gbd1.length() == 0 ? "0" : gbd1;
		gbd2 = gbd2 == null || gbd2.length() == 0 ? "0" : gbd2;
		return gbd1.compareTo(gbd2);
	}

	public static int compareGBDScore(double gbd1, double gbd2) {
		// BigDecimal(double) keeps the exact binary value, and compareTo ignores scale. A NaN or
		// infinite score throws NumberFormatException.
		return new BigDecimal(gbd1).compareTo(new BigDecimal(gbd2));
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ssid: ").append(ssid == null ? "<none>" : ssid)
				.append(", bssid: ").append(bssid == null ? "<none>" : bssid)
				.append(", level: ").append(level).append(", capabilities: ")
				.append(capabilities == null ? "<none>" : capabilities)
				.append(", security: ").append(security)
				.append(", frequency: ").append(frequency)
				.append(", preShared: ").append(preShared);
		sb.append(", appId: ").append(appId);
		sb.append(", wifiType: ").append(wifiType);
		sb.append(", paSupported: ").append(paSupport);
		sb.append(", gradeType: ").append(gradeType);
		sb.append(", gbdHeavy: ").append(gbdHeavy);
		sb.append(", gbdScore: ").append(gbdScore);
		sb.append(", gbdExtra: ").append(gbdExtra);
		sb.append(", lastConnectStatus: ").append(lastConnectStatus);
		// A positive time is printed as a formatted date in the default time zone; 0 or a negative
		// value is printed as the raw number.
		sb.append(", lastConnectTime: ").append(
				lastConnectTime > 0 ? dateFormat.format(new Date(
						lastConnectTime)) : lastConnectTime);
		sb.append(", source: ").append(source);
		sb.append(", lastDecisionTag: ").append(lastDecisionTag);
		sb.append(", lastDecisionValue: ").append(lastDecisionValue);
		return sb.toString();
	}

}
