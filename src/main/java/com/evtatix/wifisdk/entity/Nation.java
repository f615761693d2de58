package com.evtatix.wifisdk.entity;

import java.util.List;

/**
 * Holds a name and a list of Province entries. The list is null until set, and toString prints
 * each entry in it.
 */
public class Nation {
	private String name;
	private List<Province> province;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the province
	 */
	public List<Province> getProvince() {
		return province;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param province
	 *            the province to set
	 */
	public void setProvince(List<Province> province) {
		this.province = province;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Nation [name=" + name + ", province=" + province + "]";
	}

}
