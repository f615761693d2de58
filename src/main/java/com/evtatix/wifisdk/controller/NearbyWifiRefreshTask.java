/*
 * Refreshes the cached nearby-hotspot list when the coordinates are non-zero and the
 * ServerController reports the location stale or the refresh due. It fetches JSON, parses it into
 * ShareWifiServerData and merges a non-empty list into ApCache. It then records the next due time,
 * the counters and the coordinates in preferences. Its last step clears
 * ServerController.locationRefreshing.
 */
package com.evtatix.wifisdk.controller;

import android.content.Context;

import com.evtatix.wifisdk.common.ApCache;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.entity.ShareWifi;
import com.evtatix.wifisdk.entity.ShareWifiServerData;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.List;

/**
 * 后台刷新热点线程
 * 
 * 
 */
class NearbyWifiRefreshTask implements Runnable {

	private final ServerController controller;
	private final Context context;
	private final double longitude;
	private final double latitude;

	NearbyWifiRefreshTask(ServerController controller, double longitude,
			double latitude, Context context) {
		this.controller = controller;
		this.longitude = longitude;
		this.latitude = latitude;
		this.context = context;
	}

	@Override
	public void run() {

		// Zero in either coordinate skips all work, but the flag below is still cleared.
		if (longitude != 0 && latitude != 0) {
			// 判断位置是否改变
			if (controller.isLocationStale(context, latitude, longitude)
					|| controller.isNearbyRefreshDue(context)) {
				String nearbyApJson = controller
						.queryNearbyApJson(
								context,
								latitude,
								longitude,
								new int[] { 2, 3 },
								500);
				ShareWifiServerData data = JsonUtils.fromJson(nearbyApJson,
						new ShareWifiServerDataToken().getType());
				// Only status 1 with a non-empty list changes the cache or preferences; anything
				// else leaves them as they were.
				if (data != null
						&& data.getStatus() == 1
						&& data.getFields() != null
						&& data.getFields().getList() != null
						&& data.getFields().getList().size() > 0) {
					ApCache apCache = ApCache.getInstance(context);
					List<ShareWifi> apList = data.getFields().getList();
					// The counter defaults to 0, so the first stored update is 1, and each success
					// adds one.
					int update = WiFiinPreferences
							.getPreferenceInt(context,
									"nearbyWifiUpdataNumber",
									0) + 1;
					apCache.addApList(apList, update);

					// Stores a due time in seconds: now 1000 s with period 600 s stores 1600.
					WiFiinPreferences
							.setPreferenceLong(
									context,
									"nearbyWifiUpdataTime",
									(System.currentTimeMillis() / 1000 + CommonUtils
											.getSwitchConfig(context)
											.getHotspotListRefreshPeriod()));
					WiFiinPreferences.setPreferenceInt(context,
							"nearbyWifiUpdataNumber",
							update);

					// Whatever trimApList returns is saved and passed back to it on the next run.
					int delect = apCache
							.trimApList(
									50000,
									WiFiinPreferences
											.getPreferenceInt(
													context,
													"nerbyWifiDeleteNumber",
													0));
					WiFiinPreferences.setPreferenceInt(context,
							"nerbyWifiDeleteNumber",
							delect);

					// Saved as strings by concatenation, so 31.2 becomes "31.2".
					WiFiinPreferences.setPreferenceString(context,
							"fLatitude", latitude+"");
					WiFiinPreferences.setPreferenceString(context,
							"fLongitude", longitude+"");
				}
			}
		}
		// Reached on every normal return from run.
		ServerController.locationRefreshing = false;
	}

}
