/*
 * Keeps a live list of nearby Wi-Fi networks as WItem objects and answers queries about which ones
 * can be used or joined. ScanHandler starts a Wi-Fi scan every scanInterval ms on the constructing
 * thread's Looper. Each scan-results broadcast sends W_LIST_BEGIN, which wakes ProcessThread. The
 * worker filters the results, enriches them from the system configs, the local SsidDao cache,
 * SsidConfig, the SsidRepo and score managers, and then replaces the shared items list.
 * ListHandler then tells registered IListListener objects on the handler thread, and a periodic
 * CheckApManager pass also ends in a W_LIST_OVER refresh.
 */
package com.sysaren.linkme.lib.biswifi.list;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.sysaren.linkme.lib.biswifi.network.NetworkUtils;
import com.sysaren.linkme.lib.biswifi.network.EmptyNetworkStateListener;
import com.sysaren.linkme.lib.biswifi.network.NetworkMonitor;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.database.SsidDao;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.card.CardManager;
import com.sysaren.linkme.lib.biswifi.module.checkap.CheckApCallback;
import com.sysaren.linkme.lib.biswifi.module.checkap.CheckApManager;
import com.sysaren.linkme.lib.biswifi.module.config.grade.GradeConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfig;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.SsidConfigMgr;
import com.sysaren.linkme.lib.biswifi.module.config.ssid.Supplier;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectMgr;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.biswifi.module.luck.LuckPasswordEntry;
import com.sysaren.linkme.lib.biswifi.module.luck.LuckManager;
import com.sysaren.linkme.lib.biswifi.module.portal.PortalManager;
import com.sysaren.linkme.lib.biswifi.module.repo.SsidRepo;
import com.sysaren.linkme.lib.biswifi.module.repo.SsidRepoMgr;
import com.sysaren.linkme.lib.biswifi.module.score.AppIdScoreMgr;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.tool.map.MapManager;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;
import com.sysaren.linkme.lib.biswifi.tool.track.TrackDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WItemList {
	/**
	 * Used for every system Wi-Fi and database call; it is held for the life of the instance.
	 */
	private Context context;
	/**
	 * Becomes a CopyOnWriteArrayList in the constructor, so the query methods iterate a snapshot
	 * and never throw ConcurrentModificationException while publishList clears and refills it from
	 * the worker thread.
	 */
	private List<WItem> items;
	/**
	 * Every loop that notifies listeners runs inside synchronized (listeners), because iterating a
	 * synchronizedList is not atomic by itself.
	 */
	private List<IListListener> listeners = Collections.synchronizedList(new ArrayList<IListListener>());
	private Comparator<WItem> signalComparator;
	private Comparator<WItem> gradeComparator;
	private ScanHandler scanHandler;
	private ListHandler listHandler;
	private ProcessThread processThread;
	private NetworkMonitor wifiReceiver;
	/**
	 * Set by scanManual and cleared by checkAps, so the next processing pass runs an AP check
	 * whatever checkInterval says.
	 */
	private boolean checkPending;
	/**
	 * Milliseconds between timer scans; setScanInterval only accepts values above 1000.
	 */
	private long scanInterval = 10000;
	private long checkInterval = 60000;
	/**
	 * Starts at 0, so the first checkAps call always finds the interval elapsed and runs a check.
	 */
	private long lastCheckTime;
	private boolean useConnectedLookup = true;
	/**
	 * When true, PSK/WEP networks with a saved key count as supported even without PA support.
	 */
	private boolean supportPreShared = true;
	/**
	 * When false, isAvailable treats every supported item as available and skips the card and
	 * network tests.
	 */
	private boolean focusReady = true;
	/**
	 * Turns on the CMCC-WEB suppression in limitCmcc and the check in hasLimitedBusiness.
	 */
	private boolean limitCmcc = false;

	/**
	 * The Handlers are built with no Looper argument, so they bind to the calling thread's Looper;
	 * construction needs a Looper thread, and ProcessThread starts running here too.
	 */
	public WItemList(Context context) {
		this.context = context;
		items = new CopyOnWriteArrayList<WItem>();
		signalComparator = new SignalComparator();
		gradeComparator = new ItemComparator();
		scanHandler = new ScanHandler();
		listHandler = new ListHandler();
		processThread = new ProcessThread();
		wifiReceiver = new NetworkMonitor(context);
		wifiReceiver.addListener(new EmptyNetworkStateListener() {
			@Override
			public void onWifiStateChanged(int state) {
				if (state == WifiManager.WIFI_STATE_ENABLED) {
					WLogger.debug("WList", "wifi enabled");
					synchronized (listeners) {
						for (IListListener listener : listeners) {
							listener.onWifiEnable(true);
						}
					}
					// The scan is delayed 300 ms after Wi-Fi comes up, and any pending POST_SCAN
					// is removed first so only one timer chain stays alive.
					scanHandler.removeMessages(ScanHandler.POST_SCAN);
					scanHandler.sendEmptyMessageDelayed(ScanHandler.POST_SCAN, 300);
				} else if (state == WifiManager.WIFI_STATE_DISABLED) {
					WLogger.debug("WList", "wifi disabled");
					synchronized (listeners) {
						for (IListListener listener : listeners) {
							listener.onWifiEnable(false);
						}
					}
					// Removing both scan messages stops the self-rescheduling timer until Wi-Fi is
					// enabled again.
					scanHandler.removeMessages(ScanHandler.POST_SCAN_MANUAL);
					scanHandler.removeMessages(ScanHandler.POST_SCAN);
					// The list is emptied and W_LIST_OVER sent so listeners redraw an empty list
					// right away.
					items.clear();
					listHandler.sendEmptyMessage(ListHandler.W_LIST_OVER);
				}
			}

			@Override
			public void onScanResults() {
				// Results that arrive after Wi-Fi is switched off are ignored, so the cleared list
				// is not filled again.
				if (WifiUtils.isWifiEnabled(context)) {
					WLogger.debug("WList", "receive scan change");
					listHandler.sendEmptyMessage(ListHandler.W_LIST_BEGIN);
				} else {
					WLogger.debug("WList", "receive scan change, but wifi is disable. ignore");
				}
			}
		});
	}

	public void addListener(IListListener listener) {
		// Duplicates are rejected, so a listener is called once per event however often it is
		// added.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(IListListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public void setSupportPreShared(boolean support) {
		WLogger.debug("WList", "set support pre shared " + support);
		supportPreShared = support;
	}

	public void setFocusReady(boolean ready) {
		WLogger.debug("WList", "set focus ready " + ready);
		focusReady = ready;
	}

	public void setLimitCmcc(boolean limit) {
		WLogger.debug("WList", "set limit of cmcc web " + limit);
		limitCmcc = limit;
	}

	/**
	 * The bound is exclusive: 1000 is rejected and the old interval stays, while 1001 is accepted.
	 */
	public void setScanInterval(long interval) {
		if (interval > 1000) {
			scanInterval = interval;
		} else {
			WLogger.debug("WList", "interval must large than 1000");
		}
	}

	/**
	 * Also exclusive: 6000 is rejected and 6001 is accepted; the value is in milliseconds, like
	 * TimeUtils.currentTimeMillis.
	 */
	public void setCheckInterval(long interval) {
		if (interval > 6000) {
			checkInterval = interval;
		} else {
			WLogger.debug("WList", "interval must large than 6000");
		}
	}

	public void start() {
		// Calling stop first clears queued messages, so calling start twice does not run two scan
		// timers.
		stop();
		wifiReceiver.start();
		scanHandler.sendEmptyMessageDelayed(ScanHandler.POST_SCAN, 0);
		// Processes the scan results the system already has, without waiting for the first new
		// scan to finish.
		listHandler.sendEmptyMessageDelayed(ListHandler.W_LIST_BEGIN, 0);
	}

	/**
	 * Leaves ProcessThread running and keeps listeners and items; only the receiver and queued
	 * messages stop.
	 */
	public void stop() {
		if (wifiReceiver != null) {
			wifiReceiver.stop();
		}
		if (scanHandler != null) {
			scanHandler.removeCallbacksAndMessages(null);
		}
		if (listHandler != null) {
			listHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Ends ProcessThread for good and drops all listeners and items.
	 */
	public void release() {
		if (items != null) {
			items.clear();
		}
		if (listeners != null) {
			listeners.clear();
		}
		if (scanHandler != null) {
			scanHandler.removeCallbacksAndMessages(null);
		}
		if (listHandler != null) {
			listHandler.removeCallbacksAndMessages(null);
		}
		if (wifiReceiver != null) {
			wifiReceiver.release();
		}
		if (processThread != null) {
			processThread.stopThread();
		}
	}

	/**
	 * The timer's pending POST_SCAN is replaced by an immediate manual scan, which reschedules the
	 * timer from now. The list pass queued here reads the current results; the new scan's results
	 * come later through onScanResults.
	 */
	public void scanManual() {
		scanHandler.removeMessages(ScanHandler.POST_SCAN);
		scanHandler.sendEmptyMessageDelayed(ScanHandler.POST_SCAN_MANUAL, 0);
		listHandler.sendEmptyMessageDelayed(ListHandler.W_LIST_BEGIN, 0);
		checkPending = true;
		WLogger.debug("WList", "scan manual");
	}

	/**
	 * Returns a new ArrayList holding the same WItem objects, so sorting it or changing its
	 * membership leaves items untouched, but changing a WItem changes the shared one.
	 */
	public List<WItem> copyItems() {
		List<WItem> copy = new ArrayList<WItem>();
		copy.addAll(items);
		return copy;
	}

	public List<WItem> sortedItems() {
		List<WItem> list = copyItems();
		if (list != null && list.size() > 0) {
			// gradeComparator puts strong signals first, then higher gbdHeavy, then higher
			// gbdScore, then higher level.
			Collections.sort(list, gradeComparator);
		}
		return list;
	}

	public List<WItem> supportedItems() {
		List<WItem> list = new ArrayList<WItem>();
		for (WItem item : items) {
			if (isSupported(item)) {
				list.add(item);
			}
		}
		return list;
	}

	public List<WItem> sortedSupported() {
		List<WItem> list = supportedItems();
		if (list != null && list.size() > 0) {
			Collections.sort(list, gradeComparator);
		}
		return list;
	}

	public List<WItem> availableItems() {
		List<WItem> list = new ArrayList<WItem>();
		for (WItem item : items) {
			if (isAvailable(item)) {
				list.add(item);
			}
		}
		return list;
	}

	public List<WItem> sortedAvailable() {
		List<WItem> list = availableItems();
		if (list != null && list.size() > 0) {
			Collections.sort(list, gradeComparator);
		}
		return list;
	}

	public List<WItem> connectableItems() {
		List<WItem> list = new ArrayList<WItem>();
		for (WItem item : items) {
			if (isConnectable(item)) {
				list.add(item);
			}
		}
		return list;
	}

	public List<WItem> sortedConnectable() {
		List<WItem> list = connectableItems();
		if (list != null && list.size() > 0) {
			Collections.sort(list, gradeComparator);
		}
		return list;
	}

	public int size() {
		return items.size();
	}

	public int countSupported() {
		int count = 0;
		for (WItem item : items) {
			count = isSupported(item) ? count + 1 : count;
		}
		return count;
	}

	public int countAvailable() {
		int count = 0;
		for (WItem item : items) {
			count = isAvailable(item) ? count + 1 : count;
		}
		return count;
	}

	public int countConnectable() {
		int count = 0;
		for (WItem item : items) {
			count = isConnectable(item) ? count + 1 : count;
		}
		return count;
	}

	/**
	 * Counts only supported items with a matching gradeType; unsupported items are never counted,
	 * whatever their grade.
	 */
	public int countByGrade(int grade) {
		int count = 0;
		for (WItem nw : items) {
			if (isSupported(nw) && nw.gradeType == grade) {
				count++;
			}
		}
		return count;
	}

	public int countAvailableByGrade(int grade) {
		int count = 0;
		for (WItem nw : items) {
			if (isAvailable(nw) && nw.gradeType == grade) {
				count++;
			}
		}
		return count;
	}

	public int countConnectableByGrade(int grade) {
		int count = 0;
		for (WItem nw : items) {
			if (isConnectable(nw) && nw.gradeType == grade) {
				count++;
			}
		}
		return count;
	}

	/**
	 * An item is supported when its PA flag is PA_SUPPORTED_TRUE, or when pre-shared support is on
	 * and it is a PSK or WEP network with a saved key. A null item is never supported.
	 */
	public boolean isSupported(WItem item) {
		if (item != null) {
			if (item.paSupport == WItem.PA_SUPPORTED_TRUE) {
				return true;
			} else if (supportPreShared) {
				if (item.security == WItem.SECURITY_PSK || item.security == WItem.SECURITY_WEP) {
					if (item.preShared) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Set once at construction; isConnectable uses it to ignore connect failures recorded before
	 * this instance existed.
	 */
	private long startTime = TimeUtils.currentTimeMillis();

	/**
	 * Tests are applied in this order, and the first that decides ends the do-while: unsupported
	 * is false; focus off is true; saved PSK/WEP is true; Shared or ShangHu need a non-empty pwd;
	 * TestShared needs a LuckManager entry; a whitelist config is true; otherwise the card rules
	 * apply. If they give false, working internet still gives true, so with internet any supported
	 * item of those kinds is available.
	 */
	public boolean isAvailable(WItem item) {
		boolean result = false;
		do {
			if (item == null) {
				break;
			}
			boolean support = isSupported(item);
			if (!support) {
				break;
			}
			if (!focusReady) {
				result = true;
				break;
			}
			if (supportPreShared) {
				if (item.security == WItem.SECURITY_PSK || item.security == WItem.SECURITY_WEP) {
					if (item.preShared) {
						result = true;
						break;
					}
				}
			}
			result = true;
			// Shared and ShangHu never reach the card or internet fallback; an item of these types
			// with an empty pwd stays unavailable even online.
			if (item.wifiType == WifiType.Shared || item.wifiType == WifiType.ShangHu) {
				//商户真正可用逻辑
				result = item.pwd != null && item.pwd.length() > 0;
				break;
			} else if (item.wifiType == WifiType.TestShared) {
				result = false;
				// A TestShared item is available only when LuckManager has at least one entry for
				// this SSID and BSSID.
				List<LuckPasswordEntry> luckList = LuckManager.getInstance().query(item.ssid, item.bssid, 1);
				if (luckList != null && luckList.size() > 0) {
					result = true;
				}
				break;
			}
			SsidConfig config = SsidConfigMgr.getInstance().getSsidConfig(item.ssid);
			// result is already true here, so a whitelist-supported SSID is available without a
			// card.
			if (config != null && config.isSupportWhiteList == SsidConfig.WHITE_LIST_SUPPORTED) {
				break;
			}
			// A valid card keeps the item available, except that a Universal item also needs
			// portal info for its appId. Without a card, only ChinaNet can stay available, and
			// only through the second getValidCard(false) lookup.
			Object cardItem = CardManager.getInstance().getValidCard(true, item.wifiType.getId());
			if (cardItem != null) {
				if (item.wifiType == WifiType.Universal) {
					Object entry = PortalManager.getInstance().getPortalInfo(item.appId);
					if (entry == null) {
						result = false;
					}
				}
			} else if (item.wifiType == WifiType.ChinaNet) {
				Object locateCardItem = CardManager.getInstance().getValidCard(false, item.wifiType.getId());
				if (locateCardItem == null) {
					result = false;
				}
			} else {
				result = false;
			}
			if (result) {
				break;
			}
			// The detector's result is used only while it is running and reports a connected state
			// with a Success capability.
			if (NetDetectMgr.getInstance().isRunning()) {
				NetInfo netInfo = NetDetectMgr.getInstance().getNetInfo();
				if (netInfo != null && netInfo.netState == NetState.Connected && netInfo.publishNetCapability == NetCapability.Success) {
					result = true;
					break;
				}
			}
			if (NetworkUtils.isInternetAvailable(context)) {
				result = true;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Connectable means available and not blocked by a recent failed connect attempt.
	 */
	public boolean isConnectable(WItem item) {
		boolean result = false;
		do {
			if (item == null) {
				break;
			}
			boolean available = isAvailable(item);
			if (!available) {
				break;
			}
			// Connectable when the last attempt didn't fail (status >= 0), happened before this
			// instance was created, or is over 600000 ms (10 minutes) old. Example: a failed
			// attempt at t=5000 in this session hides the item until TimeUtils.currentTimeMillis() passes 605000.
			if (item.lastConnectStatus>=0||startTime-item.lastConnectTime>0||TimeUtils.currentTimeMillis()-item.lastConnectTime>600000){
				result = true;
			}
		} while (false);
		return result;
	}

	/**
	 * Reports true only when limitCmcc is on and the current list holds an and-Business item with
	 * PA_SUPPORTED_TRUE; that is the case in which limitCmcc strips CMCC-WEB.
	 */
	public boolean hasLimitedBusiness() {
		boolean result = false;
		if (limitCmcc) {
			for (WItem item : items) {
				if (item == null) {
					continue;
				}
				if (WItem.equalsSSID("and-Business", item.ssid) && item.paSupport == WItem.PA_SUPPORTED_TRUE) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The first item whose SSID matches wins. If none matches and the device is joined to that
	 * SSID, a new WItem is built from the connection and returned without being added to items.
	 */
	public WItem findBySsid(String ssid) {
		WItem result = null;
		do {
			if (items != null && items.size() > 0) {
				for (WItem item : items) {
					if (WItem.equalsSSID(ssid, item.ssid)) {
						result = item;
						break;
					}
				}
			}
			if (result == null) {
				if (useConnectedLookup) {
					WifiInfo info = getConnectedInfo(ssid, null);
					if (info != null) {
						result = fromWifiInfo(info);
						break;
					}
				}
			}
		} while (false);
		return result;
	}

	/**
	 * Like findBySsid but BSSID must match as well; getConnectedInfo accepts any BSSID when the
	 * one passed is null or empty.
	 */
	public WItem findBySsidBssid(String ssid, String bssid) {
		WItem result = null;
		do {
			if (items != null && items.size() > 0) {
				for (WItem item : items) {
					if (WItem.equalsSSID(ssid, item.ssid) && WItem.equalsBSSID(bssid, item.bssid)) {
						result = item;
						break;
					}
				}
			}
			if (result == null) {
				if (useConnectedLookup) {
					WifiInfo info = getConnectedInfo(ssid, bssid);
					if (info != null) {
						result = fromWifiInfo(info);
						break;
					}
				}
			}
		} while (false);
		return result;
	}

	public WItem currentItem() {
		WItem item = null;
		WifiInfo info = WifiUtils.getConnectionInfo(context);
		if (info != null) {
			item = findBySsid(info.getSSID());
		}
		return item;
	}

	/**
	 * Only the radio fields are set here; appId, password and grade come from the later fill
	 * stages in processScanResults.
	 */
	private WItem toWItem(ScanResult result) {
		WItem item = null;
		if (result != null) {
			item = new WItem(result.SSID, result.BSSID);
			item.level = result.level;
			item.capabilities = result.capabilities;
			item.security = WItem.getSecurityByCapabilities(result.capabilities);
			item.frequency = result.frequency;
			item.scanResult = result;
		}
		return item;
	}

	/**
	 * Builds an item for the joined network and runs the same cache, repo, config, grade and score
	 * steps that a scanned item gets, so found items look like listed ones.
	 */
	private WItem fromWifiInfo(WifiInfo wifiInfo) {
		WItem item = null;
		if (wifiInfo != null) {
			// WifiInfo reports the SSID in quotes, so it is stripped before it is used as the key
			// for config and cache lookups.
			item = new WItem(WifiUtils.stripQuotes(wifiInfo.getSSID()), wifiInfo.getBSSID());
			item.level = wifiInfo.getRssi();
			WifiConfiguration config = WifiUtils.findConfiguration(context, item.ssid);
			if (config != null) {
				item.security = WifiUtils.getSecurityType(config);
				if (item.security == WItem.SECURITY_PSK) {
					if (config.networkId != -1 && config.preSharedKey != null) {
						item.preShared = true;
					}
				}
			}
			// WifiInfo.getFrequency exists only from API 21, so on older devices frequency keeps
			// its default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				item.frequency = wifiInfo.getFrequency();
			}
			fillFromLocalCache(item);
			fillFromRepo(item);
			fillAppIdFromConfig(item);
			item.gradeType = GradeConfigMgr.getInstance().getGradeType(item.appId);
			item.gbdScore = AppIdScoreMgr.getInstance().getScore(context, item.appId, false);
		}
		return item;
	}

	/**
	 * Returns the input itself when it is null or empty. Otherwise a new list drops entries with
	 * no SSID, drops entries below -85 dBm unless they match the joined SSID, and keeps only the
	 * first entry per SSID in scan order. For example, scans [A -90, B -60, B -50] while joined to
	 * A give [A -90, B -60].
	 */
	private List<ScanResult> filterScanResults(List<ScanResult> list) {
		List<ScanResult> filterList = list;
		if (filterList != null && filterList.size() != 0) {
			WLogger.debug("WList", "filter begin. size:" + filterList.size());
			WifiInfo currentWifi = WifiUtils.getConnectionInfo(context);
			List<ScanResult> lst = new ArrayList<ScanResult>();
			for (ScanResult result : filterList) {
				do {
					if (result == null || result.SSID == null || result.SSID.length() == 0) {
						break;
					}
					//过滤弱信号
					if (result.level < -85) {
						if (currentWifi != null) {
							if (!WifiUtils.isSameSsid(result.SSID, currentWifi.getSSID())) {
								break;
							}
						} else {
							break;
						}
					}
					boolean match = false;
					for (ScanResult sr : lst) {
						// The check compares the exact SSID string, so the later and possibly
						// stronger BSSIDs of an SSID are dropped and each SSID appears once.
						if (result.SSID.equals(sr.SSID)) {
							match = true;
							break;
						}
					}
					if (match) {
						break;
					}
					lst.add(result);
				} while (false);
			}
			WLogger.debug("WList", "filter end. size:" + lst.size());
			filterList = lst;
		}
		return filterList;
	}

	/**
	 * Each carrier row in SsidDao is deleted unless its static SsidConfig lists at least one
	 * supplier with a non-zero status; rows with no config or an empty supplier list are deleted.
	 * Failures are logged and leave the remaining rows in place.
	 */
	private void removeUnsupportedCarriers(Context context) {
		WLogger.debug("WList", "remove un-support carrier begin.");
		try {
			List<WItem> list = SsidDao.getItemsOfCarrier(context);
			if (list != null && list.size() > 0) {
				WLogger.debug("WList", "remove un-support carrier. target:" + list.size());
				for (WItem item : list) {
					if (item == null) {
						continue;
					}
					boolean isUnSupported = true;
					SsidConfig staticConfig = SsidConfigMgr.getInstance().getSsidConfig(item.ssid);
					if (staticConfig != null) {
						List<Supplier> staticSuppliers = staticConfig.suppliers;
						if (staticSuppliers != null && staticSuppliers.size() > 0) {
							for (Supplier supplier : staticSuppliers) {
								if (supplier == null) {
									continue;
								}
								if (supplier.status != 0) {
									isUnSupported = false;
									break;
								}
							}
							if (!isUnSupported) {
								continue;
							}
						}
					}
					WLogger.debug("WList", "remove un-support carrier. match:" + item.ssid);
					SsidDao.removeById(context, item.ssid);
				}
			}
		} catch (Exception e) {
			WLogger.error("WList", "remove un-support carrier exception.", e);
		}
		WLogger.debug("WList", "remove un-support carrier end.");
	}

	/**
	 * Returns the joined connection only when its SSID matches; an empty or null bssid accepts any
	 * BSSID, otherwise the BSSIDs must match too.
	 */
	private WifiInfo getConnectedInfo(String ssid, String bssid) {
		WifiInfo result = null;
		do {
			WifiInfo connectedInfo = WifiUtils.getConnectionInfo(context);
			if (connectedInfo != null) {
				String networkSSID = connectedInfo.getSSID();
				if (!WItem.equalsSSID(ssid, networkSSID)) {
					break;
				}
				if (bssid == null || (bssid != null && bssid.length() == 0)) {
					result = connectedInfo;
					break;
				}
				String networkBSSID = connectedInfo.getBSSID();
				if (WItem.equalsBSSID(bssid, networkBSSID)) {
					result = connectedInfo;
					break;
				}
			}
		} while (false);
		return result;
	}

	/**
	 * Marks PSK items preShared when a saved config with a real networkId and a non-null key has
	 * the same SSID; WEP items are not marked here. Any exception just ends the step and leaves
	 * the flags as they are.
	 */
	private void fillPreShared(List<WItem> list) {
		do {
			try {
				if (list == null || list.size() <= 0) {
					break;
				}
				List<WifiConfiguration> sharedList = WifiUtils.getConfiguredNetworks(context);
				if (sharedList == null || sharedList.size() <= 0) {
					break;
				}
				for (WItem item : list) {
					if (item.security == WItem.SECURITY_PSK) {
						for (WifiConfiguration cfg : sharedList) {
							if (cfg == null) {
								continue;
							}else if (WifiUtils.isSameSsid(item.ssid, cfg.SSID)
									&& cfg.networkId != -1 && cfg.preSharedKey != null) {
								item.preShared = true;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// configured networks are optional here
			}
		} while (false);
	}

	/**
	 * When there is no previous list, each item is filled from SsidDao. Otherwise a match in the
	 * previous list, found by indexOf and so by WItem.equals, supplies the enrichment already
	 * computed, so repo and config data carry over between scans.
	 */
	private void restoreCachedItems(List<WItem> list) {
		do {
			if (list == null) {
				break;
			}
			for (WItem item : list) {
				if (items == null || items.size() <= 0) {
					fillFromLocalCache(item);
				} else {
					int index = items.indexOf(item);
					if (index != -1) {
						WItem cachedItem = items.get(index);
						if (cachedItem != null) {
							item.appId = cachedItem.appId;
							item.wifiType = cachedItem.wifiType;
							item.paSupport = cachedItem.paSupport;
							item.shKey = cachedItem.shKey;
							item.pwd = cachedItem.pwd;
							item.pwdEncode = cachedItem.pwdEncode;
							item.shopId = cachedItem.shopId;
							item.shopName = cachedItem.shopName;
							item.shopUserId = cachedItem.shopUserId;
							item.shopApNum = cachedItem.shopApNum;
							item.isPwdCorrect = cachedItem.isPwdCorrect;
							item.gbdHeavy = cachedItem.gbdHeavy;
							item.gbdScore = cachedItem.gbdScore;
							item.gbdExtra = cachedItem.gbdExtra;
							item.lastConnectStatus = cachedItem.lastConnectStatus;
							item.lastConnectTime = cachedItem.lastConnectTime;
							item.source = cachedItem.source;

							// The connect result is taken from the database when it is newer, so a
							// connect attempt recorded since the last scan still reaches
							// isConnectable.
							WItem dbItem = SsidDao.getItemById(context, item.ssid, item.bssid);
							if (dbItem != null) {
								if (dbItem.lastConnectTime > item.lastConnectTime) {
									item.lastConnectStatus = dbItem.lastConnectStatus;
									item.lastConnectTime = dbItem.lastConnectTime;
								}
							}
						} else {
							fillFromLocalCache(item);
						}
					} else {
						fillFromLocalCache(item);
					}
				}
			}
		} while (false);
	}

	/**
	 * A non-empty appId from cache or repo is kept; only items with none take the first supplier
	 * of their SsidConfig, and become supported only if WifiType.isSupport accepts that type.
	 */
	private void fillAppIdFromConfig(WItem item) {
		do {
			if (item == null) {
				break;
			}
			if (item.appId != null && item.appId.length() > 0) {
				break;
			}
			SsidConfig config = SsidConfigMgr.getInstance().getSsidConfig(item.ssid);
			if (config != null) {
				List<Supplier> suppliers = config.suppliers;
				if (suppliers != null && suppliers.size() > 0) {
					Supplier supplier = suppliers.get(0);
					item.appId = supplier.supplier;
					item.wifiType = WifiType.fromAppId(item.appId);
					if (WifiType.isSupport(item.wifiType)) {
						item.paSupport = WItem.PA_SUPPORTED_TRUE;
					}
				}
			}
		} while (false);
	}

	private void fillAppIdFromConfigAll(List<WItem> list) {
		do {
			if (list == null) {
				break;
			}
			for (WItem item : list) {
				fillAppIdFromConfig(item);
			}
		} while (false);
	}

	/**
	 * A cached TestShared entry is not applied to an open or EAP scan of the same network, so that
	 * item keeps its scan-only fields.
	 */
	private void fillFromLocalCache(WItem item) {
		do {
			if (item == null) {
				break;
			}
			WItem cachedItem = SsidDao.getItemById(context, item.ssid, item.bssid);
			if (cachedItem != null) {
				if (cachedItem.wifiType == WifiType.TestShared
						&& item.security != WItem.SECURITY_WEP
						&& item.security != WItem.SECURITY_PSK) {
					WLogger.debug("WList", "fill by local cache ignore." + item.ssid);
					break;
				}
				item.appId = cachedItem.appId;
				item.wifiType = cachedItem.wifiType;
				item.paSupport = cachedItem.paSupport;
				item.shKey = cachedItem.shKey;
				item.pwd = cachedItem.pwd;
				item.pwdEncode = cachedItem.pwdEncode;
				item.shopId = cachedItem.shopId;
				item.shopName = cachedItem.shopName;
				item.shopUserId = cachedItem.shopUserId;
				item.shopApNum = cachedItem.shopApNum;
				item.isPwdCorrect = cachedItem.isPwdCorrect;
				item.gbdHeavy = cachedItem.gbdHeavy;
				item.gbdScore = cachedItem.gbdScore;
				item.gbdExtra = cachedItem.gbdExtra;
				item.lastConnectStatus = cachedItem.lastConnectStatus;
				item.lastConnectTime = cachedItem.lastConnectTime;
				item.source = cachedItem.source;
			}
		} while (false);
	}

	/**
	 * Runs after all appId stages, because the grade is looked up from the final appId.
	 */
	private void fillGradeAll(List<WItem> list) {
		for (WItem asItem : list) {
			asItem.gradeType = GradeConfigMgr.getInstance().getGradeType(asItem.appId);
		}
	}

	/**
	 * Shared and ShangHu items lacking a password take only the repo password. Items whose PA
	 * support is still unknown take the whole repo record, but only when it has an appId.
	 */
	private void fillFromRepo(WItem item) {
		do {
			if (item == null) {
				break;
			}
			if (item.wifiType == WifiType.Shared || item.wifiType == WifiType.ShangHu) {
				if (item.pwd == null || item.pwd.length() == 0) {
					SsidRepo repo = SsidRepoMgr.getInstance().getSSIDRepoById(item.ssid, item.bssid);
					if (repo != null) {
						if (repo.pwd != null && repo.pwd.length() > 0) {
							item.pwd = repo.pwd;
							item.pwdEncode = repo.pwdEncode;
							item.source = "repo";
						}
					}
				}
			} else if (item.paSupport == WItem.PA_SUPPORTED_UNKNOWN) {
				SsidRepo repo = SsidRepoMgr.getInstance().getSSIDRepoById(item.ssid, item.bssid);
				if (repo != null) {
					if (repo.appId != null && repo.appId.length() > 0) {
						item.appId = repo.appId;
						item.wifiType = WifiType.fromAppId(item.appId);
						if (WifiType.isSupport(item.wifiType)) {
							item.paSupport = WItem.PA_SUPPORTED_TRUE;
						}
						item.shKey = repo.shKey;
						item.pwd = repo.pwd;
						item.pwdEncode = repo.pwdEncode;
						item.gbdHeavy = repo.gbdHeavy;
						item.gbdScore = repo.gbdScore;
						item.gbdExtra = repo.gbdExtra;
						item.source = "repo";
					}
				}
			}
		} while (false);
	}

	private void fillRepoAll(List<WItem> list) {
		for (WItem asItem : list) {
			fillFromRepo(asItem);
		}
	}

	/**
	 * Only items whose gbdScore compares equal to -1.0 get a score from AppIdScoreMgr; cached or
	 * repo scores are kept.
	 */
	private void fillGbdScoreAll(List<WItem> list) {
		for (WItem item : list) {
			if (WItem.compareGBDScore(item.gbdScore, -1.0) == 0) {
				item.gbdScore = AppIdScoreMgr.getInstance().getScore(context, item.appId, false);
			}
		}
	}

	private void skipStage(List<WItem> list) {
	}

	/**
	 * The check runs when a manual scan asked for one or when checkInterval has passed since the
	 * last check. For example, with checkInterval 60000 and lastCheckTime 100000, a pass at 150000
	 * skips it and a pass at 160000 runs it.
	 */
	private void checkAps(List<WItem> items) {
		do {
			boolean toCheck = false;
			if (checkPending) {
				toCheck = true;
			} else if (TimeUtils.currentTimeMillis() - lastCheckTime >= checkInterval) {
				toCheck = true;
			}
			if (!toCheck) {
				break;
			}
			// The flag and timestamp are reset before the check starts, so a check that fails or
			// never calls back is not retried until the next interval.
			checkPending = false;
			lastCheckTime = TimeUtils.currentTimeMillis();
			CheckApManager.getInstance().checkItems(items, new CheckApCallback() {
				@Override
				public void onSuccess() {
					// The callback reads the items field, so it sees the list that publishList has
					// stored and not the list it was given.
					LuckManager.getInstance().update(supportedItems());
					listHandler.sendEmptyMessage(ListHandler.W_LIST_OVER);
					trackFirstCheck();
				}

				@Override
				public void onFail(int code, String message) {
				}
			});
		} while (false);
	}

	/**
	 * When both CMCC-WEB and and-Business are in the list and and-Business is supported, CMCC-WEB
	 * loses its appId and support, so isSupported rejects it unless it is a saved PSK/WEP network.
	 */
	private void limitCmcc(List<WItem> list) {
		do {
			if (limitCmcc) {
				WItem showItem = null;
				WItem nomalItem = null;
				for (WItem item : list) {
					if (item != null) {
						if (WItem.equalsSSID("CMCC-WEB", item.ssid)) {
							showItem = item;
						} else if (WItem.equalsSSID("and-Business", item.ssid)) {
							nomalItem = item;
						}
						if (showItem != null && nomalItem != null) {
							break;
						}
					}
				}
				if (showItem != null && nomalItem != null) {
					if (nomalItem.paSupport == WItem.PA_SUPPORTED_TRUE) {
						WLogger.debug("WList", "limit CMCC-WEB.");
						showItem.appId = null;
						showItem.wifiType = WifiType.UnKnown;
						showItem.paSupport = WItem.PA_SUPPORTED_FALSE;
					}
				}
			}
		} while (false);
	}

	/**
	 * Listeners get W_LIST_UPDATE through the handler, so they run on the handler's thread and not
	 * on the worker thread.
	 */
	private void publishList(List<WItem> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		trackFirstScan();
		listHandler.sendEmptyMessage(ListHandler.W_LIST_UPDATE);
	}

	/**
	 * Database cleanup runs before the first scan is processed, so cache lookups in that pass
	 * already skip expired and over-limit rows.
	 */
	private void initLocalData() {
		SsidDao.removeExpired(context);
		SsidDao.removeOverLimit(context);
		SsidDao.removeOverLimitShopItems(context);
		removeUnsupportedCarriers(context);
	}

	private boolean firstRun = true;

	/**
	 * Runs on ProcessThread. The local items list shadows the field, and the stage order matters:
	 * saved keys, then previous data, config appIds, repo, grades, scores and the CMCC rule,
	 * because each stage reads what the earlier ones set.
	 */
	private void processScanResults() {
		if (firstRun) {
			firstRun = false;
			initLocalData();//同步启动流程
		}
		List<ScanResult> results = null;
		if (!WifiUtils.isWifiEnabled(context)) {
			WLogger.debug("WList", "process list begin, but wifi is disable. ignore");
		} else {
			try {
				results = WifiUtils.getScanResults(context);
			} catch (SecurityException e) {
				WLogger.error("WList", "scan results exception", e);
				listHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (listeners) {
							for (IListListener listener : listeners) {
								listener.onListPermission();
							}
						}
					}
				});
			} catch (Exception e) {
				WLogger.error("WList", "scan results exception", e);
			}
			if (results == null) {
				WLogger.debug("WList", "scan results null");
			} else {
				if (results.size() == 0) {
					WLogger.debug("WList", "scan results empty");
				}
				results = filterScanResults(results);
				List<WItem> items = new ArrayList<WItem>();
				for (ScanResult res : results) {
					if (res != null) {
						items.add(toWItem(res));
					}
				}
				fillPreShared(items);
				restoreCachedItems(items);
				fillAppIdFromConfigAll(items);
				fillRepoAll(items);
				fillGradeAll(items);
				fillGbdScoreAll(items);
				limitCmcc(items);
				skipStage(items);
				// The check is started before the list is published, even when a late Wi-Fi
				// shutdown stops the publish.
				checkAps(items);
				// Wi-Fi is tested again because it may have been switched off during processing;
				// publishing then would refill the list that the disabled event cleared.
				if (!WifiUtils.isWifiEnabled(context)) {
					WLogger.debug("WList", "process list end, but wifi is disable. ignore");
				} else {
					publishList(items);
				}
			}
		}
	}

	private boolean firstTrack = true;

	/**
	 * Sent once, after the first publish that finds a location; publishes with no location leave
	 * the flag set and try again. The flag is cleared before the payload is built, so a JSON
	 * failure is not retried.
	 */
	private void trackFirstScan() {
		do {
			if (!firstTrack) {
				break;
			}
			WLocation location = MapManager.getLocation(false);
			if (location == null) {
				WLogger.debug("WList", "track first scan ignore, location is null");
				break;
			}
			firstTrack = false;
			try {
				JSONObject joPayload = new JSONObject();
				JSONObject joLocation = new JSONObject();
				joLocation.put("longitude", location.getLongitude());
				joLocation.put("latitude", location.getLatitude());
				joLocation.put("altitude", location.getAltitude());
				joPayload.put("location", joLocation);
				JSONArray jaList = new JSONArray();
				if (items != null && items.size() > 0) {
					for (WItem item : items) {
						JSONObject joItem = new JSONObject();
						joItem.put("appid", item.appId == null ? "" : item.appId);
						joItem.put("ssid", item.ssid == null ? "" : item.ssid);
						joItem.put("bssid", item.bssid == null ? "" : item.bssid);
						joItem.put("level", item.level);
						joItem.put("frequency", item.frequency);
						switch (item.security) {
							case WItem.SECURITY_NONE:
								joItem.put("security", "NONE");
								break;
							case WItem.SECURITY_WEP:
								joItem.put("security", "WEP");
								break;
							case WItem.SECURITY_PSK:
								joItem.put("security", "PSK");
								break;
							case WItem.SECURITY_EAP:
								joItem.put("security", "EAP");
								break;
							default:
								joItem.put("security", "UNKNOWN");
								break;
						}
						joItem.put("capabilities", item.capabilities == null ? "" : item.capabilities);
						jaList.put(joItem);
					}
				}
				joPayload.put("list", jaList);
				TrackDispatcher.notifyListScanSuccess(joPayload.toString());
			} catch (Exception e) {
				WLogger.error("WList", "track first scan exception", e);
			}
		} while (false);
	}

	private boolean firstCheckTrack = true;

	/**
	 * Sends the network name with the supported and total counts of the current list, only after
	 * the first successful AP check.
	 */
	private void trackFirstCheck() {
		do {
			if (!firstCheckTrack) {
				break;
			}
			firstCheckTrack = false;
			try {
				JSONObject joPayload = new JSONObject();
				joPayload.put("network", NetworkUtils.getActiveNetworkName(context));
				joPayload.put("support", countSupported());
				joPayload.put("total", size());
				TrackDispatcher.notifyListCountChecked(joPayload.toString());
			} catch (Exception e) {
				WLogger.error("WList", "track first check exception", e);
			}
		} while (false);
	}

	/**
	 * Both messages reschedule POST_SCAN scanInterval ms ahead, so a manual scan restarts the
	 * timer. The timer keeps running while Wi-Fi is off and only skips startScan; it stops only
	 * when the disabled event removes it.
	 */
	private class ScanHandler extends Handler {
		private static final int POST_SCAN = 1001;
		private static final int POST_SCAN_MANUAL = 1002;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (POST_SCAN == what) {
				removeMessages(POST_SCAN);
				sendEmptyMessageDelayed(POST_SCAN, scanInterval);
				if (WifiUtils.isWifiEnabled(context)) {
					WLogger.debug("WList", "scan by timer");
					try {
						WifiUtils.startScan(context);
					} catch (Exception e) {
						WLogger.error("WList", "scan wifi exception.", e);
					}
				}
			} else if (POST_SCAN_MANUAL == what) {
				removeMessages(POST_SCAN);
				sendEmptyMessageDelayed(POST_SCAN, scanInterval);
				if (WifiUtils.isWifiEnabled(context)) {
					WLogger.debug("WList", "scan by manual");
					try {
						WifiUtils.startScan(context);
					} catch (Exception e) {
						WLogger.error("WList", "scan wifi exception.", e);
					}
				}
			}
		}
	}

	/**
	 * Single worker for processScanResults. wakeUp only sets a flag, so several wakeups arriving
	 * during one pass collapse into one further pass. The thread starts in the constructor and
	 * stopThread ends it for good, so start after release schedules scans that nothing processes.
	 */
	private class ProcessThread extends Thread {
		/**
		 * Read by run and written by stopThread; once false the loop ends on its next test.
		 */
		private boolean running = true;
		private boolean processPending = false;

		ProcessThread() {
			setName("ProcessThread");
			start();
		}

		@Override
		public void run() {
			while (running) {
				synchronized (this) {
					if (!processPending) {
						try {
							wait();
						} catch (InterruptedException e) {
							WLogger.error("WList", "process thread wait exception", e);
						}
					}
				}
				if (!running) {
					break;
				}
				if (!processPending) {
					break;
				}
				// The flag is cleared before processing, so a wakeUp that arrives during the pass
				// causes exactly one more pass.
				processPending = false;
				try {
					processScanResults();
				} catch (Exception ex) {
					WLogger.error("WList", "process thread list exception", ex);
				}
			}
		}

		public synchronized void wakeUp() {
			processPending = true;
			notify();
		}

		public synchronized void stopThread() {
			running = false;
			processPending = false;
			notify();
		}
	}

	/**
	 * Both messages end in onListUpdate. W_LIST_BEGIN only hands work to the worker thread, so
	 * scan processing never runs on the handler thread.
	 */
	private class ListHandler extends Handler {
		private static final int W_LIST_BEGIN = 2001;
		private static final int W_LIST_UPDATE = 2002;
		private static final int W_LIST_OVER = 2003;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (W_LIST_BEGIN == what) {
				// Removing queued duplicates merges a burst of begin requests into one wakeUp.
				removeMessages(W_LIST_BEGIN);
				processThread.wakeUp();
			} else if (W_LIST_UPDATE == what) {
				synchronized (listeners) {
					for (IListListener listener : listeners) {
						listener.onListUpdate();
					}
				}
			} else if (W_LIST_OVER == what) {
				synchronized (listeners) {
					for (IListListener listener : listeners) {
						listener.onListUpdate();
					}
				}
			}
		}
	}

	/**
	 * Orders by signal bars from WifiUtils.signalLevel with 4 bars, strongest first, and breaks
	 * ties by raw level, higher first.
	 */
	private class SignalComparator implements Comparator<WItem> {
		@Override
		public int compare(WItem object1, WItem object2) {
			return compareBySignal(object1, object2);
		}

		int compareBySignal(WItem item1, WItem item2) {
			int result;
			int numBars = 4;
			int l1 = WifiUtils.signalLevel(item2.level, numBars);
			int l2 = WifiUtils.signalLevel(item1.level, numBars);
			if (l1 != l2) {
				result = l1 - l2;
			} else {
				result = item2.level - item1.level;
			}
			return result;
		}
	}

	private class ItemComparator implements Comparator<WItem> {
		@Override
		public int compare(WItem object1, WItem object2) {
			return compareItems(object1, object2);
		}

		/**
		 * Returns a negative value when item1 should come first. Items above -80 dBm come before
		 * weaker ones; then higher gbdHeavy, then higher gbdScore, then higher raw level. For
		 * example, item1 at -70 and item2 at -85 give l1 = 0 and l2 = 1, so the result is -1 and
		 * item1 comes first.
		 */
		int compareItems(WItem item1, WItem item2) {
			int result;
			int l1 = item2.level > -80 ? 1 : 0;
			int l2 = item1.level > -80 ? 1 : 0;
			if (l1 - l2 != 0) {
				if (l1 > l2) {
					result = 1;
				} else {
					result = -1;
				}
			} else {
				// Arguments are passed as (item2, item1), so a positive result means item2 ranks
				// higher and item1 sorts after it.
				int gbdHeavy = WItem.compareGBDHeavy(item2.gbdHeavy, item1.gbdHeavy);
				if (gbdHeavy != 0) {
					if (gbdHeavy > 0) {
						result = 1;
					} else {
						result = -1;
					}
				} else {
					int gbdScore = WItem.compareGBDScore(item2.gbdScore, item1.gbdScore);
					if (gbdScore != 0) {
						if (gbdScore > 0) {
							result = 1;
						} else {
							result = -1;
						}
					} else {
						result = item2.level - item1.level;
					}
				}
			}
			return result;
		}
	}
}
