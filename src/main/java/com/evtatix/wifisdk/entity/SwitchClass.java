package com.evtatix.wifisdk.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's refresh settings, kept by CommonUtils.getSwitchConfig. Periods are in seconds,
 * times in milliseconds and the radius in metres; the server's module config overrides the
 * periods.
 */
public class SwitchClass {

	private int apListVersion = 0;
	private long apListNextUpdataTime = 0;
	private int apListRefreshPeriod = 24 * 3600;
	private int clientAccountRefreshPeriod = 24 * 3600;
	private int localAccountLockTime = 600;
	private int moduleConfigRefreshPeriod = 24 * 3600;
	private long moduleConfigNextTime = 0;
	/** The local accounts last queried, by apId. */
	private Map<String, List<ClientAccount>> localAccount = new HashMap<String, List<ClientAccount>>();
	private int sdkVersionRefreshPeriod = 24 * 3600;
	private int eventReportPeriod = 3600;
	private int hotspotListRefreshRadius = 1000;
	private int hotspotListRefreshPeriod = 24 * 3600;

	public int getApListVersion() {
		return apListVersion;
	}

	public void setApListVersion(int apListVersion) {
		this.apListVersion = apListVersion;
	}

	public long getApListNextUpdataTime() {
		return apListNextUpdataTime;
	}

	public void setApListNextUpdataTime(long apListNextUpdataTime) {
		this.apListNextUpdataTime = apListNextUpdataTime;
	}

	public int getApListRefreshPeriod() {
		return apListRefreshPeriod;
	}

	public void setApListRefreshPeriod(int apListRefreshPeriod) {
		this.apListRefreshPeriod = apListRefreshPeriod;
	}

	public int getClientAccountRefreshPeriod() {
		return clientAccountRefreshPeriod;
	}

	public void setClientAccountRefreshPeriod(int clientAccountRefreshPeriod) {
		this.clientAccountRefreshPeriod = clientAccountRefreshPeriod;
	}

	public int getLocalAccountLockTime() {
		return localAccountLockTime;
	}

	public void setLocalAccountLockTime(int localAccountLockTime) {
		this.localAccountLockTime = localAccountLockTime;
	}

	public int getModuleConfigRefreshPeriod() {
		return moduleConfigRefreshPeriod;
	}

	public void setModuleConfigRefreshPeriod(int moduleConfigRefreshPeriod) {
		this.moduleConfigRefreshPeriod = moduleConfigRefreshPeriod;
	}

	public long getModuleConfigNextTime() {
		return moduleConfigNextTime;
	}

	public void setModuleConfigNextTime(long moduleConfigNextTime) {
		this.moduleConfigNextTime = moduleConfigNextTime;
	}

	public void setSdkVersionRefreshPeriod(int sdkVersionRefreshPeriod) {
		this.sdkVersionRefreshPeriod = sdkVersionRefreshPeriod;
	}

	public void setEventReportPeriod(int eventReportPeriod) {
		this.eventReportPeriod = eventReportPeriod;
	}

	public int getHotspotListRefreshRadius() {
		return hotspotListRefreshRadius;
	}

	public int getHotspotListRefreshPeriod() {
		return hotspotListRefreshPeriod;
	}

	public void setLocalAccount(List<ClientAccount> accounts, int apId) {
		localAccount.put(String.valueOf(apId), accounts);
	}
}
