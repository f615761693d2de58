package com.evtatix.wifisdk.sdk;

/**
 * 爆破商用Wifi的结果回调
 */
public interface IWifiinCrackBusinessWifiCallback {
	/**
	 * Hands the appserverCrackCode result back to the caller as an int.
	 */
	public void CrackBusinessCallback(int appserverCrackCode);
}
