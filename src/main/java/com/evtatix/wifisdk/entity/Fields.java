package com.evtatix.wifisdk.entity;

import java.util.List;

/**
 * 用户的账户
 * 
 * 
 */
public class Fields {

	/**
	 * accountVersion is a String, while the other versions in this class are ints.
	 */
	private List<Accounts> accounts;
	private String accountVersion;
	private int userId;
	private String openId;
	private String token;
	/**
	 * These refresh periods are plain ints and stay 0 if the server omits them.
	 */
	private int moduleConfigRefreshPeriod;
	private int apListRefreshPeriod;
	private int sdkVersionRefreshPeriod;
	
	//SDK配置
	private int authStatus;
	/**
	 * These SDK settings default to 0 when absent, so callers can't tell "not sent" from a real
	 * zero.
	 */
	private int localAccountLockTime;
	private int lockNum;
	private int recordAccount;
	private int retrySecond;
	/**
	 * The portal list comes with its own version number, and the list stays null until set.
	 */
	private List<String> abnormalPortalList;
	private int abnormalPortalVersion;
	private int eventReportPeriod;
	//伴侣账号
	private List<ClientAccount> clientAccountList;
	private int clientAccountRefreshPeriod;
	private int clientAccountVersion;
	
	/**
	 * Server accounts use the same Accounts element type as accounts, with an int version.
	 */
	private List<Accounts> serverAccountList;
	private int serverAccountVersion;
	/**
	 * Starts at -1 rather than 0, so an unset login type can be told apart from type 0.
	 */
	private int loginType = -1;
	
	
	
	
	/**
	 * @return the abnormalPortalList
	 */
	public List<String> getAbnormalPortalList() {
		return abnormalPortalList;
	}

	/**
	 * @return the abnormalPortalVersion
	 */
	public int getAbnormalPortalVersion() {
		return abnormalPortalVersion;
	}

	/**
	 * @return the authStatus
	 */
	public int getAuthStatus() {
		return authStatus;
	}

	/**
	 * @return the clientAccountList
	 */
	public List<ClientAccount> getClientAccountList() {
		return clientAccountList;
	}

	/**
	 * @return the clientAccountRefreshPeriod
	 */
	public int getClientAccountRefreshPeriod() {
		return clientAccountRefreshPeriod;
	}

	/**
	 * @return the clientAccountVersion
	 */
	public int getClientAccountVersion() {
		return clientAccountVersion;
	}

	/**
	 * @return the eventReportPeriod
	 */
	public int getEventReportPeriod() {
		return eventReportPeriod;
	}

	/**
	 * @return the localAccountLockTime
	 */
	public int getLocalAccountLockTime() {
		return localAccountLockTime;
	}

	/**
	 * @return the lockNum
	 */
	public int getLockNum() {
		return lockNum;
	}

	/**
	 * @return the loginType
	 */
	public int getLoginType() {
		// Returns -1 when no login type was set.
		return loginType;
	}

	/**
	 * @return the recordAccount
	 */
	public int getRecordAccount() {
		return recordAccount;
	}

	/**
	 * @return the retrySecond
	 */
	public int getRetrySecond() {
		return retrySecond;
	}

	/**
	 * @return the serverAccountList
	 */
	public List<Accounts> getServerAccountList() {
		return serverAccountList;
	}

	/**
	 * @return the serverAccountVersion
	 */
	public int getServerAccountVersion() {
		return serverAccountVersion;
	}

	/**
	 * @param abnormalPortalList
	 *            the abnormalPortalList to set
	 */
	public void setAbnormalPortalList(List<String> abnormalPortalList) {
		this.abnormalPortalList = abnormalPortalList;
	}

	/**
	 * @param abnormalPortalVersion
	 *            the abnormalPortalVersion to set
	 */
	public void setAbnormalPortalVersion(int abnormalPortalVersion) {
		this.abnormalPortalVersion = abnormalPortalVersion;
	}

	/**
	 * @param authStatus
	 *            the authStatus to set
	 */
	public void setAuthStatus(int authStatus) {
		this.authStatus = authStatus;
	}

	/**
	 * @param clientAccountList
	 *            the clientAccountList to set
	 */
	public void setClientAccountList(List<ClientAccount> clientAccountList) {
		this.clientAccountList = clientAccountList;
	}

	/**
	 * @param clientAccountRefreshPeriod
	 *            the clientAccountRefreshPeriod to set
	 */
	public void setClientAccountRefreshPeriod(int clientAccountRefreshPeriod) {
		this.clientAccountRefreshPeriod = clientAccountRefreshPeriod;
	}

	/**
	 * @param clientAccountVersion
	 *            the clientAccountVersion to set
	 */
	public void setClientAccountVersion(int clientAccountVersion) {
		this.clientAccountVersion = clientAccountVersion;
	}

	/**
	 * @param eventReportPeriod
	 *            the eventReportPeriod to set
	 */
	public void setEventReportPeriod(int eventReportPeriod) {
		this.eventReportPeriod = eventReportPeriod;
	}

	/**
	 * @param localAccountLockTime
	 *            the localAccountLockTime to set
	 */
	public void setLocalAccountLockTime(int localAccountLockTime) {
		this.localAccountLockTime = localAccountLockTime;
	}

	/**
	 * @param lockNum
	 *            the lockNum to set
	 */
	public void setLockNum(int lockNum) {
		this.lockNum = lockNum;
	}

	/**
	 * @param loginType
	 *            the loginType to set
	 */
	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	/**
	 * @param recordAccount
	 *            the recordAccount to set
	 */
	public void setRecordAccount(int recordAccount) {
		this.recordAccount = recordAccount;
	}

	/**
	 * @param retrySecond
	 *            the retrySecond to set
	 */
	public void setRetrySecond(int retrySecond) {
		this.retrySecond = retrySecond;
	}

	/**
	 * @param serverAccountList
	 *            the serverAccountList to set
	 */
	public void setServerAccountList(List<Accounts> serverAccountList) {
		this.serverAccountList = serverAccountList;
	}

	/**
	 * @param serverAccountVersion
	 *            the serverAccountVersion to set
	 */
	public void setServerAccountVersion(int serverAccountVersion) {
		this.serverAccountVersion = serverAccountVersion;
	}

	/**
	 * @return the accounts
	 */
	public List<Accounts> getAccounts() {
		return accounts;
	}

	/**
	 * @return the accountVersion
	 */
	public String getAccountVersion() {
		return accountVersion;
	}

	/**
	 * @return the apListRefreshPeriod
	 */
	public int getApListRefreshPeriod() {
		return apListRefreshPeriod;
	}

	/**
	 * @return the moduleConfigRefreshPeriod
	 */
	public int getModuleConfigRefreshPeriod() {
		return moduleConfigRefreshPeriod;
	}

	/**
	 * @return the openId
	 */
	public String getOpenId() {
		return openId;
	}

	/**
	 * @return the sdkVersionRefreshPeriod
	 */
	public int getSdkVersionRefreshPeriod() {
		return sdkVersionRefreshPeriod;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param accounts
	 *            the accounts to set
	 */
	public void setAccounts(List<Accounts> accounts) {
		this.accounts = accounts;
	}

	/**
	 * @param accountVersion
	 *            the accountVersion to set
	 */
	public void setAccountVersion(String accountVersion) {
		this.accountVersion = accountVersion;
	}

	/**
	 * @param apListRefreshPeriod
	 *            the apListRefreshPeriod to set
	 */
	public void setApListRefreshPeriod(int apListRefreshPeriod) {
		this.apListRefreshPeriod = apListRefreshPeriod;
	}

	/**
	 * @param moduleConfigRefreshPeriod
	 *            the moduleConfigRefreshPeriod to set
	 */
	public void setModuleConfigRefreshPeriod(int moduleConfigRefreshPeriod) {
		this.moduleConfigRefreshPeriod = moduleConfigRefreshPeriod;
	}

	/**
	 * @param openId
	 *            the openId to set
	 */
	public void setOpenId(String openId) {
		this.openId = openId;
	}

	/**
	 * @param sdkVersionRefreshPeriod
	 *            the sdkVersionRefreshPeriod to set
	 */
	public void setSdkVersionRefreshPeriod(int sdkVersionRefreshPeriod) {
		this.sdkVersionRefreshPeriod = sdkVersionRefreshPeriod;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

}
