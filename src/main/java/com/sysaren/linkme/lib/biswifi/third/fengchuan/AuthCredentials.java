/*
 * Username and password handed to login; both must be non-empty.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

public class AuthCredentials {

	public String username;
	public String password;
	
}
