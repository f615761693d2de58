/*
 * Probes whether the device has working internet access, is behind a captive portal, or has lost a
 * given Wi-Fi network, and reports a CheckCode to a listener. The start overloads build a
 * PlainCheck or SsidCheck, call check() at once and return it so the caller can cancel. Both
 * subclasses run BaseCheck.doCheck inside a TaskExecutor task, which picks a configured URL or the
 * default page probe, applies any delay and maps the HTTP response to a code. A shared running
 * flag, set by check and cleared by cancel, decides whether a finished result still reaches the
 * listener.
 */
package com.sysaren.linkme.lib.biswifi.module.checknet;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.biswifi.WEnv;
import com.sysaren.linkme.lib.biswifi.network.WifiUtils;
import com.sysaren.linkme.lib.biswifi.module.config.global.GlobalConfig;
import com.sysaren.linkme.lib.biswifi.module.config.global.GlobalConfigMgr;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.HostResolver;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetCheck {
    /**
     * Probes on the process default network, with delay and timeout left unset (-1).
     */
    public static ICheck start(Context context, ICheckListener listener) {
        ICheck checker = new PlainCheck(context, listener);

        checker.check();
        return checker;
    }

    /**
     * A negative delay means unset; timeout is in milliseconds and applies to DNS, connect and
     * read, with zero or less falling back to 10000.
     */
    public static ICheck start(Context context, int delay, int timeout, ICheckListener listener) {
        ICheck checker = new PlainCheck(context, delay, timeout, listener);

        checker.check();
        return checker;
    }

    /**
     * Also checks that the named Wi-Fi is still current, and on Lollipop and later binds the probe
     * to a Wi-Fi network that has internet capability.
     */
    public static ICheck start(Context context, String ssid, ICheckListener listener) {
        ICheck checker = new SsidCheck(context, ssid, listener);

        checker.check();
        return checker;
    }

    public static ICheck start(Context context, String ssid, int delay, int timeout, ICheckListener listener) {
        ICheck checker = new SsidCheck(context, ssid, delay, timeout, listener);

        checker.check();
        return checker;
    }

    /**
     * Holds the shared settings and HTTP probes; subclasses override check() to schedule doCheck
     * and call super.check() first, so running is true before the task reads it.
     */
    private static class BaseCheck implements ICheck {
        Context context;
        /**
         * -1 when not given; doCheck treats any negative delay as unset.
         */
        int delay;
        /**
         * -1 or 0 falls back to 10000 ms in both probes.
         */
        int timeout;
        ICheckListener listener;
        /**
         * Set by check(), cleared by cancel(); read after the probe to decide whether the listener
         * still gets the result.
         */
        boolean running;

        BaseCheck(Context context, ICheckListener listener) {
            this(context, -1, -1, listener);
        }

        BaseCheck(Context context, int delay, int timeout, ICheckListener listener) {
            this.context = context;
            this.delay = delay;
            this.timeout = timeout;
            this.listener = listener;
        }

        /**
         * Requests a page with the current time as a token and reports access only if a 200 body
         * contains that token; 302 means portal, while any other code or any exception means
         * unknown.
         */
        private int checkBaidu(Network network, int timeout) {
            HttpURLConnection connection = null;
            try {
                // Decimal millisecond count, e.g. "123456789", which is all digits, so it is
                // URL-safe and matches literally as a regex in matchPage.
                String random = new Date().getTime() + "";
                String url = "" + URLEncoder.encode(random, "UTF-8");

                // Only creates the connection object; nothing is sent until connect() below, so
                // the timeouts set afterwards still take effect.
                connection = openConnection(network, url);

                // Resolving first lets a DNS failure end the check as unknown before any HTTP
                // connect is attempted.
                HostResolver dns = new HostResolver(url);
                long timeoutTmp = 10 * 1000;
                if (timeout > 0) {
                    timeoutTmp = timeout;
                }
                // An interrupt is swallowed here; the null host address check below then decides
                // whether to give up.
                try {
                    dns.resolve(timeoutTmp, true);
                } catch (InterruptedException e) {
                }

                if (dns.getHostAddress() == null) {
                    throw new Exception("dns query fail");
                }

                // Same fallback as the DNS timeout: timeout 0 gives 10000 ms, while timeout 3000
                // gives 3000 ms.
                int timeoutInfact = 10 * 1000;
                if (timeout > 0) {
                    timeoutInfact = timeout;
                }
                // Redirects are not followed, so the 302 that signals a portal is seen instead of
                // the redirected page's status.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(timeoutInfact);

                connection.setReadTimeout(timeoutInfact);
                connection.setUseCaches(false);
                connection.connect();
                int code = connection.getResponseCode();
                WLogger.debug("CheckNetMgr", "check result. code:" + code);
                if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                    return CheckCode.CODE_PORTAL;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return CheckCode.CODE_UNKNOWN;
                }

                String info = "";
                Reader reader = null;
                try {
                    reader = new InputStreamReader(connection.getInputStream());
                    info = IoUtil.readAllCharsAndClose(reader);
                } catch (Exception e) {
                    throw e;
                }
                // the page must echo the random token, otherwise it was served by someone else
                return matchPage(info, random) ? CheckCode.CODE_CAPABILITY : CheckCode.CODE_UNKNOWN;
            } catch (Exception e) {
                WLogger.debug("CheckNetMgr", "check exception." + e.getMessage());
                return CheckCode.CODE_UNKNOWN;
            } finally {
                // Runs on every return path, including the early PORTAL and UNKNOWN returns and
                // the exception path.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Expects an empty reply from the configured URL: 204, or 200 with Content-Length 0, means
         * access, and 302 means portal. A 200 with a body or an unknown length (-1) gives unknown,
         * as does any other code or any exception.
         */
        private int checkUrl(Network network, int timeout, String url) {
            HttpURLConnection connection = null;
            try {
                connection = openConnection(network, url);

                HostResolver dns = new HostResolver(url);
                long timeoutTmp = 10 * 1000;
                if (timeout > 0) {
                    timeoutTmp = timeout;
                }
                try {
                    dns.resolve(timeoutTmp, true);
                } catch (InterruptedException e) {
                }

                if (dns.getHostAddress() == null) {
                    throw new Exception("dns query fail");
                }

                int timeoutInfact = 10 * 1000;
                if (timeout > 0) {
                    timeoutInfact = timeout;
                }
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(timeoutInfact);

                connection.setReadTimeout(timeoutInfact);
                connection.setUseCaches(false);
                connection.connect();
                int code = connection.getResponseCode();
                WLogger.debug("CheckNetMgr", "check result. code:" + code);
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    return CheckCode.CODE_CAPABILITY;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    int contentLength = connection.getContentLength();
                    if (contentLength == 0) {
                        return CheckCode.CODE_CAPABILITY;
                    }
                }
                if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                    return CheckCode.CODE_PORTAL;
                }
                return CheckCode.CODE_UNKNOWN;
            } catch (Exception e) {
                WLogger.debug("CheckNetMgr", "check exception." + e.getMessage());
                return CheckCode.CODE_UNKNOWN;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * On Lollipop and later with a non-null network, the request goes through that Network
         * even if another one is the default; otherwise it uses the process default route.
         */
        private HttpURLConnection openConnection(Network network, String url) throws IOException {
            HttpURLConnection connection;
            URL target = new URL(url);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && network != null) {
                WLogger.debug("CheckNetMgr", "use network." + network);
                connection = (HttpURLConnection) network.openConnection(target);
            } else {
                connection = (HttpURLConnection) target.openConnection();
            }

            return connection;
        }

        /**
         * random is compiled as a regular expression and searched anywhere in the page; null or
         * empty input on either side returns false, and a pattern error is logged and also gives
         * false.
         */
        private static boolean matchPage(String page, String random) {
            boolean result = false;
            if (null != page && page.length() > 0 && null != random && random.length() > 0) {
                try {
                    Pattern pattern = Pattern.compile(random);
                    Matcher matcher = pattern.matcher(page);
                    result = matcher.find();
                } catch (Exception e) {
                    WLogger.debug("CheckNetMgr", "check baidu page exception." + e.getMessage());
                }
            }

            return result;
        }

        @Override
        public void check() {
            this.running = true;
        }

        @Override
        public void cancel() {
            this.running = false;
        }

        /**
         * If the global config has type 2 and a non-empty first URL, checkUrl probes that URL;
         * otherwise checkBaidu runs. A delay of zero or more is slept first, while a negative
         * delay falls back to the config's sleepTime only on the custom URL path and means no
         * sleep on the default path.
         */
        int doCheck(Network network, int delay, int timeout) {
            GlobalConfig.CheckNetConfig checkNetConfig = GlobalConfigMgr.getInstance().getCheckNetConfig();
            if (checkNetConfig != null && checkNetConfig.type == 2 &&
                    checkNetConfig.urls != null && checkNetConfig.urls.size() > 0) {
                // Only the first configured URL is used; later entries are ignored.
                String customUrl = checkNetConfig.urls.get(0);
                if (customUrl != null && customUrl.length() > 0) {
                    String urlForSend = "";
                    if (customUrl.startsWith("http")) {
                        // Appending currentTimeMillis makes each probe URL differ from the
                        // previous one.
                        urlForSend = customUrl + WEnv.urlOfCheckNet() + "" + TimeUtils.currentTimeMillis();
                    } else {
                        urlForSend = "" + customUrl + WEnv.urlOfCheckNet() + "" + TimeUtils.currentTimeMillis();
                    }

                    // The sleep happens on the task before any network traffic, so it also delays
                    // the result.
                    if (delay >= 0) {
                        WLogger.debug("CheckNetMgr", "check sleep." + delay);
                        TimeUtils.sleep(delay);
                    } else {
                        if (checkNetConfig.sleepTime > 0) {
                            WLogger.debug("CheckNetMgr", "check sleep." + checkNetConfig.sleepTime);
                            TimeUtils.sleep(checkNetConfig.sleepTime);
                        }
                    }

                    WLogger.debug("CheckNetMgr", "check with url." + urlForSend);
                    return checkUrl(network, timeout, urlForSend);
                }
            }

            if (delay >= 0) {
                WLogger.debug("CheckNetMgr", "check sleep." + delay);
                TimeUtils.sleep(delay);
            }

            WLogger.debug("CheckNetMgr", "check with baidu.");
            return checkBaidu(network, timeout);
        }
    }

    /**
     * Probes on the default network without any Wi-Fi check.
     */
    private static class PlainCheck extends BaseCheck {
        PlainCheck(Context context, ICheckListener listener) {
            super(context, listener);
        }

        PlainCheck(Context context, int delay, int timeout, ICheckListener listener) {
            super(context, delay, timeout, listener);
        }

        @Override
        public void check() {
            super.check();
            // doCheck blocks on sleep, DNS and HTTP, so it runs inside a TaskExecutor task and
            // onResult is called from there.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    int code = doCheck(null, PlainCheck.this.delay, PlainCheck.this.timeout);
                    // cancel cannot interrupt doCheck; it only suppresses this callback if it ran
                    // before doCheck returned.
                    if (PlainCheck.this.running) {
                        if (null != PlainCheck.this.listener) {
                            PlainCheck.this.listener.onResult(code);
                        }
                    }
                }
            });
        }

        @Override
        public void cancel() {
            super.cancel();
        }
    }

    /**
     * Confirms the device is still on ssid before probing, and on Lollipop and later routes the
     * probe through a Wi-Fi network found by a ConnectivityManager callback.
     */
    private static class SsidCheck extends BaseCheck {
        String ssid;
        /**
         * Written by the callback through setNetwork; it is null until onAvailable fires and
         * becomes null again after onLost.
         */
        Network network;
        ConnectivityManager connectivityManager;
        ConnectivityManager.NetworkCallback networkCallback;

        SsidCheck(Context context, String ssid, ICheckListener listener) {
            super(context, listener);
            this.ssid = ssid;
        }

        SsidCheck(Context context, String ssid, int delay, int timeout, ICheckListener listener) {
            super(context, delay, timeout, listener);
            this.ssid = ssid;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void registerCallback() {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Requests Wi-Fi transport with internet capability, so onAvailable only reports
            // networks that match both.
            NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    WLogger.debug("CheckNetMgr", "find network." + network);
                    setNetwork(network);
                }

                @Override
                public void onLost(Network network) {
                    WLogger.debug("CheckNetMgr", "lost network." + network);
                    setNetwork(null);
                }
            };
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }

        private synchronized void setNetwork(Network network) {
            this.network = network;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void unregisterCallback() {
            // The null guards cover a registerCallback that failed before assigning both fields; a
            // failure to unregister is only logged.
            if (connectivityManager != null && networkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    WLogger.warn("CheckNetMgr", "unregister network callback exception.", e);
                }
            }
        }

        @Override
        public void check() {
            super.check();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Registered inside the task and unregistered in the finally block, so
                            // every exit, including the early LOST and UNKNOWN returns, releases
                            // the callback.
                            registerCallback();

                            // wait up to 2 seconds for the wifi network to become available
                            long time = TimeUtils.currentTimeMillis();
                            // Polls every 200 ms for at most 2000 ms, about ten polls, and stops
                            // early once a network arrives or cancel() clears running.
                            while (running && TimeUtils.currentTimeMillis() - time < 2 * 1000 && network == null) {
                                TimeUtils.sleep(200);
                            }

                            if (running) {
                                // The SSID is compared even when a network was found, so being on
                                // a different Wi-Fi yields LOST instead of a probe on the wrong
                                // network.
                                String ssidCurrent = WifiUtils.getCurrentSsid(context);
                                if (!WifiUtils.isSameSsid(ssid, ssidCurrent)) {
                                    WLogger.debug("CheckNetMgr", "ssid not connected.");
                                    if (listener != null) {
                                        listener.onResult(CheckCode.CODE_LOST);
                                    }
                                    return;
                                }
                            }

                            // Reached when the wait ended without a matching Wi-Fi network; the
                            // probe is skipped rather than run without a bound network.
                            if (running && network == null) {
                                WLogger.debug("CheckNetMgr", "network is null.");
                                if (listener != null) {
                                    listener.onResult(CheckCode.CODE_UNKNOWN);
                                }
                                return;
                            }

                            if (running) {
                                // The network value read here is passed into doCheck, so a later
                                // onLost clearing the field does not affect this probe.
                                int code = doCheck(network, SsidCheck.this.delay, SsidCheck.this.timeout);
                                if (SsidCheck.this.running) {
                                    if (null != SsidCheck.this.listener) {
                                        SsidCheck.this.listener.onResult(code);
                                    }
                                }
                            }
                        } finally {
                            unregisterCallback();
                        }
                    }
                });
            } else {
                // Before Lollipop there is no callback and no SSID comparison, so this branch
                // behaves like PlainCheck.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        int code = doCheck(null, SsidCheck.this.delay, SsidCheck.this.timeout);
                        if (SsidCheck.this.running) {
                            if (null != SsidCheck.this.listener) {
                                SsidCheck.this.listener.onResult(code);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void cancel() {
            super.cancel();
        }
    }
}
