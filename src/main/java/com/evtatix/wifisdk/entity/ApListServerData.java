package com.evtatix.wifisdk.entity;

/**
 * Pairs an integer status with the ApList payload. Fields is null until set, so callers must check
 * it before reading the list.
 */
public class ApListServerData {

	private int status;
	private ApList fields;

	/**
	 * @return the fields
	 */
	public ApList getFields() {
		return fields;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param fields
	 *            the fields to set
	 */
	public void setFields(ApList fields) {
		this.fields = fields;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ApListServerData [status=" + status + ", fields=" + fields + "]";
	}

}
