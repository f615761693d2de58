package com.evtatix.wifisdk.entity;

import java.util.List;

/**
 * 通知远端用户连接的热点
 * 
 * 
 */
public class NotifyConnection {

	private int userId;// 用户id
	private int sdk;// sdk 版本
	private int local;// 本地账户
	private String recordTime; // 连接热点的记录时间
	private String token;
	private int apid;// Ap 编号
	private SuccessApAccount successApAccount; // wifi热点账号
	private int removeOffLine;
	private int os;// 操作系统类型
	private String clientVersion;// 客户端版本
	private String time;// 请求时间
	/**
	 * Holds a list of ApAccount, while the success side holds a single SuccessApAccount.
	 */
	private List<ApAccount> failedApAccount;// 失败的热点账号

	/**
	 * userId and token are set so that isEmpty() returns true on a new object. Other strings stay
	 * null until set.
	 */
	public NotifyConnection() {
		userId = 0;
		token = "";
		removeOffLine = 0;
	}

	/**
	 * Resets every field except os. Strings become "", and the account fields become null.
	 */
	public void clear() {
		userId = 0;
		sdk = 0;
		recordTime = "";
		token = "";
		apid = 0;
		local = 0;
		successApAccount = null;
		failedApAccount = null;
		time = "";
		removeOffLine = 0;
		clientVersion = "";
	}

	/**
	 * @return the apid
	 */
	public int getApid() {
		return apid;
	}

	/**
	 * @return the clientVersion
	 */
	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * @return the failedApAccount
	 */
	public List<ApAccount> getFailedApAccount() {
		return failedApAccount;
	}

	/**
	 * @return the local
	 */
	public int getLocal() {
		return local;
	}

	/**
	 * @return the os
	 */
	public int getOs() {
		return os;
	}

	/**
	 * @return the recordTime
	 */
	public String getRecordTime() {
		return recordTime;
	}

	/**
	 * @return the removeOffLine
	 */
	public int getRemoveOffLine() {
		return removeOffLine;
	}

	/**
	 * @return the sdk
	 */
	public int getSdk() {
		return sdk;
	}

	/**
	 * @return the successApAccount
	 */
	public SuccessApAccount getSuccessApAccount() {
		return successApAccount;
	}

	/**
	 * @return the time
	 */
	public String getTime() {
		return time;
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
	 * True only when userId is 0 and token is "". The token must be non-null here, or equals
	 * throws.
	 */
	public boolean isEmpty() {

		if (userId == 0 && token.equals("")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * @param apid
	 *            the apid to set
	 */
	public void setApid(int apid) {
		this.apid = apid;
	}

	/**
	 * @param clientVersion
	 *            the clientVersion to set
	 */
	public void setClientVersion(String clientVersion) {

		this.clientVersion = clientVersion;
	}

	/**
	 * @param failedApAccount
	 *            the failedApAccount to set
	 */
	public void setFailedApAccount(List<ApAccount> failedApAccount) {
		this.failedApAccount = failedApAccount;
	}

	/**
	 * @param local
	 *            the local to set
	 */
	public void setLocal(int local) {
		this.local = local;
	}

	/**
	 * @param os
	 *            the os to set
	 */
	public void setOs(int os) {
		this.os = os;
	}

	/**
	 * @param recordTime
	 *            the recordTime to set
	 */
	public void setRecordTime(String recordTime) {

		this.recordTime = recordTime;
	}

	/**
	 * @param removeOffLine
	 *            the removeOffLine to set
	 */
	public void setRemoveOffLine(int removeOffLine) {
		this.removeOffLine = removeOffLine;
	}

	/**
	 * @param sdk
	 *            the sdk to set
	 */
	public void setSdk(int sdk) {
		this.sdk = sdk;
	}

	/**
	 * @param successApAccount
	 *            the successApAccount to set
	 */
	public void setSuccessApAccount(SuccessApAccount successApAccount) {
		this.successApAccount = successApAccount;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(String time) {
		this.time = time;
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
