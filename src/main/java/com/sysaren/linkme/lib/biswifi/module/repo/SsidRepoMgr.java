/*
 * Keeps a local database copy of the network repository and refreshes it from the server at most
 * once per 24 hours unless forced. update checks the last-success time from ConfigPrefs and the
 * running flag, then schedules an SsidRepoExTask. The task's listener unpacks the payload,
 * re-encrypts passwords when a key index is given, replaces the cached rows and records the time.
 * Lookups read only the cache. Every method uses the context stored by init, which is null until
 * init runs.
 */
package com.sysaren.linkme.lib.biswifi.module.repo;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;
import com.sysaren.linkme.lib.biswifi.database.SsidRepoDbUtils;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import android.util.Base64;
import com.sysaren.linkme.lib.biswifi.util.GzipUtils;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.util.Arrays;
import java.util.List;

public class SsidRepoMgr {

    // Fields
    private static final String TAG = "SsidRepoMgr";
    private static volatile SsidRepoMgr mInstance;
    private static final Object lock = new Object();

    private Context context;
    /**
     * True from scheduling until the listener's finally block runs; an update call made in between
     * is ignored, not queued.
     */
    private boolean running;

    // Methods
    public static SsidRepoMgr getInstance() {
        if (mInstance == null) {
            synchronized (lock) {
                if (mInstance == null) {
                    mInstance = new SsidRepoMgr();
                }
            }
        }
        return mInstance;
    }

    private SsidRepoMgr() {
    }

    private long getLastUpdatedTime() {
        return ConfigPrefs.getLastUpdatedTime(context);
    }

    private void setLastUpdatedTime(long value) {
        ConfigPrefs.setLastUpdatedTime(context, value);
    }

    private SsidRepo getSSIDRepoFromCache(String ssid, String bssid) {
        return SsidRepoDbUtils.getItemByBssid(context, ssid, bssid);
    }

    /**
     * Removes every row before inserting, so the cache holds only the newest download; a null or
     * empty list leaves the old rows in place.
     */
    private void saveSSIDReposToCache(List<SsidRepo> repos) {
        if (repos != null && repos.size() > 0) {
            SsidRepoDbUtils.removeAllItems(context);
            SsidRepoDbUtils.insertAllItems(context, repos);
        }
    }

    /**
     * Reads only the cache and never starts a download.
     */
    public SsidRepo getSSIDRepoById(String ssid, String bssid) {
        return getSSIDRepoFromCache(ssid, bssid);
    }

    /**
     * A non-forced update with delay 1000, so it downloads only when the last success is at least
     * a day old.
     */
    public void init(Context context) {
        this.context = context;
        this.update(1000, false);
    }

    public void update(final int delay, boolean forceUpdate) {
        // Example: last success at T and now T + 23 h gives 82,800,000, which is under 86,400,000,
        // so only forceUpdate gets past.
        if (forceUpdate || (TimeUtils.currentTimeMillis() - getLastUpdatedTime() >= 86400000L)) {
            if (!running) {
                SsidRepoExTask task = new SsidRepoExTask(2000, new HttpListener<SsidRepoResponse>() {

                    @Override
                    public void onResult(HttpResult<SsidRepoResponse> result) {
                        try {
                            if (result.getCode() == 200) {
                                SsidRepoResponse response = result.getResponse();
                                if (response != null && response.isOK()
                                        && response.data != null && response.data.pkg != null && response.data.pkg.length() > 0) {
                                    // save SSID repository to cache
                                    String dataString = SecureUtils.decryptDes3(response.data.pkg);
                                    // pkg is unwrapped by decryptDes3, then Base64 decoding, then
                                    // GzipUtils.decompress, then a JSON array of SsidRepo. A null
                                    // or empty result at any stage skips saving but still reaches
                                    // the success path below.
                                    if (dataString != null && dataString.length() > 0) {
                                        byte[] dataBinary = Base64.decode(dataString, Base64.DEFAULT);
                                        if (dataBinary != null && dataBinary.length > 0) {
                                            byte[] zipBinary = GzipUtils.decompress(dataBinary);
                                            if (zipBinary != null && zipBinary.length > 0) {
                                                // Uses the platform default charset.
                                                String jsonString = new String(zipBinary);
                                                if (jsonString.length() > 0) {
                                                    SsidRepo[] repos = JsonUtils.fromJson(jsonString, SsidRepo[].class);
                                                    if (repos != null && repos.length > 0) {
                                                        WLogger.debug(TAG, "update count " + repos.length);

                                                        // Each non-empty password is re-encrypted with the
                                                        // key index and tagged v2. A failure on one entry is
                                                        // logged and leaves that entry's password as
                                                        // downloaded while the loop goes on.
                                                        if (response.data.keyIndex != null && response.data.keyIndex.length() > 0) {
                                                            for (SsidRepo repo : repos) {
                                                                if (repo != null && repo.pwd != null && repo.pwd.length() > 0) {
                                                                    try {
                                                                        repo.pwd = SecureUtils.reencryptDes3(repo.pwd, response.data.keyIndex);
                                                                        repo.pwdEncode = "v2";
                                                                    } catch (Exception e) {
                                                                        WLogger.warn(TAG, "convert password exception.", e);
                                                                    }
                                                                }
                                                            }

                                                        } else {
                                                            WLogger.debug(TAG, "repair ssid repo ignore. key index is empty");
                                                        }

                                                        // Reached only with at least one parsed entry, so an
                                                        // empty download never wipes the cache.
                                                        saveSSIDReposToCache(Arrays.asList(repos));
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Runs once the response is valid, even if decoding yielded no
                                    // entries, and holds off the next non-forced download for a
                                    // day. An exception while decoding skips this line, so the
                                    // next call tries again.
                                    setLastUpdatedTime(TimeUtils.currentTimeMillis());
                                    WLogger.debug(TAG, "update success");
                                    return;
                                }
                            }
                            WLogger.debug(TAG, "update fail");

                        } catch (Exception e) {
                            WLogger.warn(TAG, "update exception", e);

                        } finally {
                            // Cleared on every outcome, exceptions included.
                            running = false;
                        }
                    }
                });

                // exec
                running = true;
                WLogger.debug(TAG, "update exec");
                // running was set first, so calls made while the task waits out its delay are
                // turned away.
                task.delay(delay);

            } else {
                WLogger.debug(TAG, "update is running, ignore");
            }
        } else {
            WLogger.debug(TAG, "update time limit, ignore");
        }

    }

}
