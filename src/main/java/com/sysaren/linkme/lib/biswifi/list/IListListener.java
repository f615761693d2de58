/*
 * Callbacks for list permission, Wi-Fi on/off state and list updates.
 */
package com.sysaren.linkme.lib.biswifi.list;

public interface IListListener {
	void onListPermission();
	void onWifiEnable(boolean enabled);
	void onListUpdate();
}
