/*
 * Keeps a local store of portal entries and login-script templates and answers lookups from it.
 * init stores the Context that every storage helper uses and, while no update time is cached,
 * seeds the store from a bundled JSON asset on a background thread. refreshPortal fetches from the
 * server through GetPortalTask, decrypts the two payloads, replaces the stored rows and records
 * the server's update time. getPortalInfo reads a portal by id and swaps in a template script, and
 * getPortalInfoAsync combines the two. updateLock serializes the asset seeding with server writes,
 * and both check the cached update time inside it.
 */
package com.sysaren.linkme.lib.biswifi.module.portal;

import android.content.Context;

import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.store.prefs.ConfigPrefs;
import com.sysaren.linkme.lib.biswifi.database.PortalDbUtils;
import com.sysaren.linkme.lib.biswifi.database.TemplateDbUtils;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpListener;
import com.sysaren.linkme.lib.biswifi.module.http.retry.HttpResult;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.Des3Utils;
import com.sysaren.linkme.lib.biswifi.util.JsonUtils;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PortalManager {
    private static final Object instanceLock = new Object();
    private static volatile PortalManager instance;
    /**
     * Guards the check of the cached update time and the writes that follow it, so asset seeding
     * and a server refresh never interleave.
     */
    private static final Object updateLock = new Object();
    /**
     * Set by init and passed to each storage helper, so init must run before any lookup or
     * refresh.
     */
    private Context context;

    private PortalManager() {

    }

    private GetPortalResponse readPortalAsset(boolean stg) {
        // stg selects the staging asset. The result is null when the file is empty or missing or
        // fails to parse, because every exception is caught here.
        String file = stg ? "portal_stg.json" : "portal_prd.json";
        try {
            InputStream is = context.getAssets().open(file);
            String jsonString = new String(IoUtil.readAllBytesAndClose(is));
            if (jsonString.length() > 0) {
                return JsonUtils.fromJson(jsonString, GetPortalResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static PortalManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new PortalManager();
                }
            }
        }
        return instance;
    }

    /**
     * Decrypts param with SecureUtils.decryptDes3 when no security key is given, and otherwise
     * with Des3Utils.decryptString using the key, then reads a JSON array of portals. Returns null
     * on any exception or a null result. The list comes from Arrays.asList and so has a fixed
     * size.
     */
    private List<PortalInfo> parsePortalInfos(String param, String security) {
        try {
            String jsonString;
            if (security == null || security.length() == 0) {
                jsonString = SecureUtils.decryptDes3(param);
            } else {
                jsonString = Des3Utils.decryptString(param, security);

            }
            if (jsonString != null) {
                PortalInfo[] portals = JsonUtils.fromJson(jsonString, PortalInfo[].class);
                if (portals != null) {
                    return Arrays.asList(portals);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void saveUpdateTime(long updateTime) {
        ConfigPrefs.savePortalUpdateTime(context, updateTime);
    }

    private void storePortalInfos(List<PortalInfo> items) {
        PortalDbUtils.insertPortals(context, items);
    }

    /**
     * Uses the same decryption choice as parsePortalInfos, then turns each top-level key of the
     * decrypted JSON object into one Template holding its string value. An empty object gives an
     * empty list, while an empty or null plaintext or any exception gives null, so callers skip
     * the write.
     */
    private List<Template> parseTemplates(String param, String security) {
        try {
            String jsonString;
            if (security == null || security.length() == 0) {
                jsonString = SecureUtils.decryptDes3(param);
            } else {
                jsonString = Des3Utils.decryptString(param, security);
            }
            if (jsonString != null && jsonString.length() > 0) {
                List<Template> items = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    Template temp = new Template();
                    temp.key = keys.next();
                    temp.value = jsonObject.getString(temp.key);
                    items.add(temp);
                }
                return items;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void replacePortalInfos(List<PortalInfo> items) {
        PortalDbUtils.syncPortals(context, items);
    }

    private Template loadTemplate(String key) {
        return TemplateDbUtils.getTemplate(context, key);
    }

    /**
     * Runs only while no update time is cached; the seeding itself ends that state by saving
     * resp.updateTime.
     */
    private void prefetchDefaultPortal() {
        if (getCachedUpdateTime() == 0) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    GetPortalResponse resp = readPortalAsset(WEnv.isStg());
                    if (resp != null && resp.isOK()) {
                        synchronized (updateLock) {
                            // Checked again under the lock, because a server refresh that finished
                            // first has already saved its update time, and the bundled asset must
                            // not overwrite its data.
                            if (getCachedUpdateTime() == 0) {
                                WLogger.debug("PortalMgr", "prepare default portal");
                                // Asset payloads are always decrypted without a security key.
                                List<Template> items = parseTemplates(resp.template, null);
                                if (items != null) {
                                    storeTemplates(items);
                                }

                                List<PortalInfo> portals = parsePortalInfos(resp.portalInfos, null);
                                if (portals != null) {
                                    storePortalInfos(portals);
                                    // The time is saved only when the portals parsed. A failed
                                    // parse leaves the time at zero, so the next init tries the
                                    // asset again, even though templates may already be stored.
                                    saveUpdateTime(resp.updateTime);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private void storeTemplates(List<Template> items) {
        TemplateDbUtils.insertTemplates(context, items);
    }

    private long getCachedUpdateTime() {
        return ConfigPrefs.getPortalUpdateTime(context);
    }

    private void replaceTemplates(List<Template> items) {
        TemplateDbUtils.syncTemplates(context, items);
    }

    public PortalInfo getPortalInfo(String id) {
        PortalInfo portal = PortalDbUtils.getPortalById(context, id);

        if (portal != null) {
            // Connection type A, in any case, keeps the stored loginJs. Any other type looks up
            // the template keyed by the connType string and, if its value is non-empty, puts that
            // value in loginJs. For example, connType b with a template b holding js1 returns
            // loginJs js1; with no template or an empty value, loginJs stays as stored.
            if (!"A".equalsIgnoreCase(portal.connType)) {
                Template template = getTemplate(portal.connType);
                if (template != null && template.value != null && template.value.length() > 0) {
                    portal.loginJs = template.value;
                }
            }
        }
        return portal;
    }

    public void refreshPortal(int delayMillis, final PortalCallback cb) {
        // Guest mode may run without a security key, and both payloads are then decrypted the
        // keyless way. Outside guest mode an empty key ends the call here with error -1.
        final String security = AccountManager.getInstance().getSecurityKey();
        if (!AccountManager.getInstance().isGuestMode() && (security == null || security.length() == 0)) {
            WLogger.debug("PortalMgr", "security is empty.");
            if (cb != null) {
                cb.onError(-1, "security is null");
            }
            return;
        }

        // Captured before the request so the listener can tell whether the store changed while the
        // request was running.
        final long cachedTime = getCachedUpdateTime();

        HttpListener<GetPortalResponse> listener = new HttpListener<GetPortalResponse>() {
            @Override
            public void onResult(HttpResult<GetPortalResponse> result) {
                // Only code 200 counts. Any other code reports -1 with the code in the message, a
                // null response reports -1, and a response whose isOK is false reports the
                // server's own code and message.
                if (result.getCode() == 200) {
                    GetPortalResponse resp = result.getResponse();
                    if (resp != null) {
                        if (resp.isOK()) {
                            boolean parsed = true;
                            synchronized (updateLock) {
                                // skip the update if the stored data changed while the request was running
                                if (cachedTime == getCachedUpdateTime()) {
                                    // Templates are replaced even when the portal list below fails
                                    // to parse.
                                    List<Template> templates = parseTemplates(resp.template, security);
                                    if (templates != null) {
                                        replaceTemplates(templates);
                                    }

                                    List<PortalInfo> items = parsePortalInfos(resp.portalInfos, security);
                                    // When items is null, parsed turns false only if portalInfos
                                    // is non-empty; otherwise success is still reported and no new
                                    // time is saved. The same success is reported when the update
                                    // was skipped because the cached time moved.
                                    if (items != null) {
                                        replacePortalInfos(items);
                                        saveUpdateTime(resp.updateTime);
                                    } else if (resp.portalInfos != null && resp.portalInfos.length() > 0) {
                                        parsed = false;
                                    }
                                }
                            }

                            if (cb != null) {
                                if (parsed) {
                                    cb.onSuccess();
                                } else {
                                    cb.onError(-1, "portal data invalid");
                                }
                            }
                        } else if (cb != null) {
                            cb.onError(resp.code(), resp.msg());
                        }
                    } else if (cb != null) {
                        cb.onError(-1, "response is null");
                    }
                } else if (cb != null) {
                    cb.onError(-1, "error http code " + result.getCode());
                }
            }
        };

        // The request carries the currently cached update time. The values delayMillis, 1 and a
        // single 3000 ms entry are handed to RetryableRequest.retry.
        GetPortalTask task = new GetPortalTask(getCachedUpdateTime(), listener);
        task.retry(delayMillis, 1, new long[]{3000L});
    }

    /**
     * A second call replaces the context and checks the cached time again before any seeding.
     */
    public void init(Context context) {
        this.context = context;
        prefetchDefaultPortal();
    }

    /**
     * Refreshes with no initial delay.
     */
    public void refreshPortal(PortalCallback cb) {
        refreshPortal(0, cb);
    }

    /**
     * With useCache set and a stored match, the listener is answered at once on the calling
     * thread. Otherwise a refresh runs and the id is looked up afterwards, giving error -1 "no
     * match portal" if it is still absent. Refresh errors pass through with their own code and
     * message.
     */
    public void getPortalInfoAsync(boolean useCache, String id, int delayMillis, final PortalListener listener) {
        if (useCache) {
            PortalInfo cached = getPortalInfo(id);
            if (cached != null) {
                if (listener != null) {
                    listener.onPortalInfo(cached);
                }
                return;
            }
        }

        refreshPortal(delayMillis, new PortalCallback() {
            @Override
            public void onSuccess() {
                PortalInfo portal = getPortalInfo(id);
                if (portal != null) {
                    if (listener != null) {
                        listener.onPortalInfo(portal);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(-1, "no match portal");
                    }
                }
            }

            @Override
            public void onError(int errnoCode, String errnoMsg) {
                if (listener != null) {
                    listener.onError(errnoCode, errnoMsg);
                }
            }
        });
    }

    /**
     * Reads the stored template for key; getPortalInfo passes a portal's connType as the key.
     */
    public Template getTemplate(String key) {
        return loadTemplate(key);
    }

    /**
     * onError receives -1 for local failures, or the server's code and message when its response
     * is not OK.
     */
    public interface PortalCallback {
        void onSuccess();

        void onError(int errnoCode, String errnoMsg);
    }

    public interface PortalListener {
        void onPortalInfo(PortalInfo info);

        void onError(int errnoCode, String errnoMsg);
    }

}
