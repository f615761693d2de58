package com.evtatix.wifisdk.entity;

import java.util.List;

/**
 * A province of a Nation in an AP's supported locations, with its cities.
 */
public class Province {

	private String name;
	private List<String> city;

	@Override
	public String toString() {
		return "Province [name=" + name + ", city=" + city + "]";
	}
}
