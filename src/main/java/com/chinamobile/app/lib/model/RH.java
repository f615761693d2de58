/*
 * Holds three public string fields, all null until callers assign them.
 */
package com.chinamobile.app.lib.model;

public class RH {
	public String action;
	public String desKey;
	public String vnoCode;
}
