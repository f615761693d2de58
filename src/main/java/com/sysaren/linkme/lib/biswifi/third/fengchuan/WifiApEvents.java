/*
 * Callback contract for login and logout progress: onStart, then a result callback whose exception
 * is null on success. EMPTY is a no-op listener used in place of null, so callers need no null
 * checks.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

public interface WifiApEvents {
	interface Listener{
		Listener 					EMPTY							= new Listener() {
																		@Override
																		public void onStart() {}
																		@Override
																		public void onLoginResult(
																				ErrorCodeException e) {
																		}
																		@Override
																		public void onLogoutResult(
																				ErrorCodeException e) {
																		}
		};
		
		void onStart();
		void onLoginResult(ErrorCodeException exception);
		void onLogoutResult(ErrorCodeException exception);
	}
	
}
