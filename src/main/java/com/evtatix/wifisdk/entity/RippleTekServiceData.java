package com.evtatix.wifisdk.entity;

/**
 * Status is a String here, unlike the int status in ApListServerData. All three fields are null
 * until set.
 */
public class RippleTekServiceData {

	private String status;// 状态
	private String msg;// 提示信息
	private String logout_url;// 登出地址

	/**
	 * @return the logout_url
	 */
	public String getLogout_url() {
		return logout_url;
	}

	/**
	 * @return the msg
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param logout_url
	 *            the logout_url to set
	 */
	public void setLogout_url(String logout_url) {
		this.logout_url = logout_url;
	}

	/**
	 * @param msg
	 *            the msg to set
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "RippleTekServiceData [status=" + status + ", msg=" + msg
				+ ", logout_url=" + logout_url + "]";
	}

}
