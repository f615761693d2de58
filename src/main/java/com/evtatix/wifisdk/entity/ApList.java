package com.evtatix.wifisdk.entity;

import java.util.List;

/**
 * Holds a list of AP items and an integer version. They are null and 0 until set.
 */
public class ApList {

	private List<ApListItme> apList;
	private int apVersion;

	/**
	 * @return the apList
	 */
	public List<ApListItme> getApList() {
		return apList;
	}

	/**
	 * @return the apVersion
	 */
	public int getApVersion() {
		return apVersion;
	}

	/**
	 * @param apList
	 *            the apList to set
	 */
	public void setApList(List<ApListItme> apList) {
		this.apList = apList;
	}

	/**
	 * @param apVersion
	 *            the apVersion to set
	 */
	public void setApVersion(int apVersion) {
		this.apVersion = apVersion;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ApList [apVersion=" + apVersion + ", apList=" + apList + "]";
	}

}
