/*
 * Gson-parsed reply of the portal login and logout calls, also stored as the login session. @Keep
 * preserves the field names that Gson maps by, and a code equal to CODE_SUCCESSFUL means success.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class QuickAuthResult implements Serializable {
	private static final long serialVersionUID = 3088005507940298893L;
	
	public static final String CODE_SUCCESSFUL = "0";
	
    public String			code;
    public String			rec;			//result
    public String			wlanacIp;
    public String			userid;
    public String			host;
    public String			version;
    public String			wlanuserip;
}
