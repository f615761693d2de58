/*
 * Plain holder pairing an integer code with a description string, both public fields.
 */
package com.chinamobile.app.lib.data;

public class GRespVO {
	public int code;
	public String des;
}
