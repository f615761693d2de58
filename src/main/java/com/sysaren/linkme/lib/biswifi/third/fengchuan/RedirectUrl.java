/*
 * Portal parameters taken from the redirect URL. QueryStringParser fills the fields named like the
 * query keys, and parseLocation then sets host to scheme, host and port.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

import android.text.TextUtils;

public class RedirectUrl {
		public String	wlanacip;
		public String	wlanuserip;
		public String	host;
		public String	wlanacname;
		
		/**
		 * 数据是否完整
		 */
		public boolean isComplete(){
			// Only host and wlanuserip are required; wlanacname and wlanacip may be missing.
			return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(wlanuserip);
		}

		@Override
		public String toString() {
			return "RedirectUrl [host=" + host + ", wlanuserip=" + wlanuserip
					+ ", wlanacname=" + wlanacname + ", wlanacip=" + wlanacip
					+ "]";
		}
		
	}
