/*
 * Periodically checks whether the network can reach the internet. start() submits one loop to
 * TaskExecutor, which waits 1 s and then calls probe in turn with adjustInterval. probe opens an
 * HTTP request to a timestamped check URL and turns the reply into a NetCapability, and
 * adjustInterval sets the pause before the next probe. The running flag is written by stop() on
 * another thread and read by the loop. lastCapability and intervalMillis are read and written only
 * inside the loop. Only the first probe does a DNS lookup and uses the 5 s timeout; later probes
 * use 10 s.
 */
package com.sysaren.linkme.lib.biswifi.module.detectnet;

import android.net.Network;
import android.os.Build;

import com.sysaren.linkme.lib.biswifi.network.WifiNetworkTracker;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.biswifi.util.HostResolver;
import com.sysaren.linkme.lib.biswifi.util.TaskExecutor;
import com.sysaren.linkme.lib.biswifi.util.TimeUtils;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Probes a check URL over the Wi-Fi network on a background task, reporting each result with the
 * netInfoId to the listener until stop() is called.
 */
class NetSniffer {
    /**
     * Called on the probing thread, once for each probe that finishes while running is still true.
     */
    interface ResultListener {
        void onResult(String netInfoId, NetCapability capability);
    }


    private String netInfoId;
    private ResultListener listener;
    /**
     * Volatile because stop() writes it from another thread. Nothing sets it back to true, so a
     * start() after stop() runs a loop that exits without probing.
     */
    private volatile boolean running = true;
    /**
     * Starts as UnKnown, so the first adjustInterval call compares the first result against
     * UnKnown.
     */
    private NetCapability lastCapability = NetCapability.UnKnown;
    /**
     * Pause between probes, rescaled by adjustInterval after each round and kept between 2000 and
     * 60000 ms.
     */
    private int intervalMillis = 2000;

    public NetSniffer(String netInfoId, ResultListener listener) {
        this.netInfoId = netInfoId;
        this.listener = listener;
    }

    /**
     * Trace from 2000 ms: Fail then Fail is neutral, so 2000*4=8000, then *0.75=6000. Fail then
     * Success is not neutral, so 6000*0.25=1500, then *1.25=1875, which is raised to 2000. Success
     * then Success gives 2000*4*1.25=10000, then 50000, then 250000, which is cut to 60000.
     */
    private int adjustInterval(int intervalMillis, NetCapability lastCapability,
                               NetCapability currentCapability) {
        int result;
        if (isNeutralTransition(lastCapability, currentCapability)) {
            result = (int) (intervalMillis * 4.0f);
        } else {
            result = (int) (intervalMillis * 0.25f);
        }

        // UnKnown and the three failure values all scale by 0.75, and Success and Portal by 1.25.
        // Any other capability keeps the result unchanged before the clamp.
        if (currentCapability == NetCapability.UnKnown) {
            result = (int) (result * 0.75f);
        } else if (currentCapability == NetCapability.Fail ||
                currentCapability == NetCapability.SocketTimeout ||
                currentCapability == NetCapability.ConnectTimeout) {
            result = (int) (result * 0.75f);
        } else if (currentCapability == NetCapability.Success || currentCapability
                == NetCapability.Portal) {
            result = (int) (result * 1.25f);
        }

        if (result < 2 * 1000) {
            result = 2 * 1000;
        }

        if (result > 60 * 1000) {
            result = 60 * 1000;
        }

        return result;
    }

    /**
     * Only Success, Portal, SocketTimeout or Fail come back from here. Fail covers a missing
     * network after 2 s, a failed DNS lookup, an unexpected status and every exception other than
     * SocketTimeoutException.
     */
    private NetCapability probe(boolean dnsQuery, int timeoutMillis) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(buildCheckUrl());
            // On API 21 and later the request must go through the tracker's Network. If that is
            // null, the tracker is polled every 200 ms for up to 2 s before giving up with Fail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network network = WifiNetworkTracker.getInstance().getNetwork();
                if (network == null) {
                    long startTime = TimeUtils.currentTimeMillis();
                    while (TimeUtils.currentTimeMillis() - startTime < 2000) {
                        network = WifiNetworkTracker.getInstance().getNetwork();
                        if (network != null) {
                            break;
                        }
                        TimeUtils.sleep(200);
                    }
                }
                if (network == null) {
                    WLogger.debug("NetSniffer", "do sniffer get network fail");
                    return NetCapability.Fail;
                }
                WLogger.debug("NetSniffer", "do sniffer with network " + network);
                conn = (HttpURLConnection) network.openConnection(url);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // The lookup uses a freshly built URL whose timestamp differs from the one being
            // fetched. An interrupt is swallowed, and a null address makes the generic catch below
            // return Fail.
            if (dnsQuery) {
                HostResolver resolver = new HostResolver(buildCheckUrl());
                try {
                    resolver.resolve(3000, true);
                } catch (InterruptedException ignore) {
                }
                /*
                dns resolve fail
                 */
                if (resolver.getHostAddress() == null) {
                    throw new Exception("dns query fail");
                }
            }

            // Redirects are not followed, so a 302 reaches the status check below and is reported
            // as Portal.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setUseCaches(false);
            conn.connect();

            // 204, or 200 with a zero-length body, counts as Success. Other redirects such as 301
            // or 307 fall to Fail.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                /*
                success
                 */
                return NetCapability.Success;
            } else if (responseCode == HttpURLConnection.HTTP_OK && conn.getContentLength() == 0) {
                /*
                success
                 */
                return NetCapability.Success;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                /*
                redirected to a portal
                 */
                return NetCapability.Portal;
            } else {
                return NetCapability.Fail;
            }
        } catch (SocketTimeoutException e) {
                /*
                timeout
                 */
            WLogger.warn("NetSniffer", "do sniffer socket timeout exception", e);
            return NetCapability.SocketTimeout;
        } catch (Exception e) {
                /*
                fail
                 */
            WLogger.warn("NetSniffer", "do sniffer exception", e);
            return NetCapability.Fail;
        } finally {
            // Runs on every exit, including the early Fail return, and disconnects whenever a
            // connection was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns true when the value is unchanged, or when it changes between values that are neither
     * Portal nor Success, such as Fail to SocketTimeout. Any change into or out of Portal or
     * Success returns false, which makes adjustInterval shrink the interval to a quarter.
     */
    private boolean isNeutralTransition(NetCapability oldCapability,
                                        NetCapability newCapability) {

        if (oldCapability != newCapability) {
            if (oldCapability == NetCapability.Portal
                    || newCapability == NetCapability.Portal) {
                return false;
            }
            if (oldCapability == NetCapability.Success
                    || newCapability == NetCapability.Success) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delay before the first probe.
     */
    private int startDelay() {
        return 1 * 1000;
    }

    /**
     * Connect and read timeout of the first probe; later probes use probeTimeout().
     */
    private int initialTimeout() {
        return 5 * 1000;
    }

    /**
     * Connect and read timeout for every probe after the first full round.
     */
    private int probeTimeout() {
        return 10 * 1000;
    }

    private String buildCheckUrl() {
        // The timestamp gives each call a distinct URL. The system property biswifi.freewifi
        // stands for the host when set.
        return System.getProperty("biswifi.freewifi", "http://freewifi.example") + "/wifi-core/rest/v5/checkNet?t="
                + TimeUtils.currentTimeMillis();
    }

    public void start() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TimeUtils.sleep(startDelay());

                int timeoutMillisInner = initialTimeout();
                // Number of probes done so far. Zero selects the DNS lookup, so only the first
                // probe does one.
                int counter = 0;

                while (running) {
                    // Captured before the field is overwritten, for adjustInterval.
                    NetCapability lastCapability = NetSniffer.this.lastCapability;
                    NetSniffer.this.lastCapability =
                            probe(counter == 0, timeoutMillisInner);

                    counter++;
                    // Checked again after probing, so a stop() during a probe suppresses that
                    // result.
                    if (!running) {
                        break;
                    }
                    if (listener != null) {
                        listener.onResult(netInfoId, NetSniffer.this.lastCapability);
                    }

                    // If the first probe fails, there is one quick retry after 200 ms, still with
                    // the initial timeout and no interval change. The retry runs with counter at
                    // 1, so it skips the DNS lookup and this branch cannot run again.
                    if (counter == 1 && NetSniffer.this.lastCapability == NetCapability.Fail) {
                        TimeUtils.sleep(200);
                        continue;
                    }

                    // Uses the value captured before the probe, so the transition compared is
                    // previous to current.
                    NetSniffer.this.intervalMillis = adjustInterval(NetSniffer.this.intervalMillis, lastCapability,
                            NetSniffer.this.lastCapability);
                    TimeUtils.sleep(NetSniffer.this.intervalMillis);
                    timeoutMillisInner = probeTimeout();
                }
            }
        });
    }

    /**
     * Does not interrupt a sleep or a probe in progress; the loop ends at its next running check.
     */
    public void stop() {
        running = false;
    }
}
