/*
 * Follows HTTP redirects from a start URL on a background thread and reports the final URL through
 * RedirectCallback. On Lollipop and later, start first binds to a Wi-Fi network with internet
 * capability, waits up to two seconds for it, and then runs followRedirects over that network;
 * earlier versions use the default connection. followRedirects fetches each hop itself with
 * automatic redirects turned off, tries each hop up to three times, and recurses on each Location
 * header. The running flag, cleared by stop, is checked between steps so that a stopped run ends
 * without calling back.
 */
package com.sysaren.linkme.lib.biswifi.third.redirect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;

import com.sysaren.linkme.lib.biswifi.util.HostResolver;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

class RedirectFollower {
    /**
     * Set by start and cleared by stop, which may run on any thread; the worker checks it between
     * steps.
     */
    private boolean running;
    private Context context;
    /**
     * Counts the hops entered on this instance and is logged as the depth on success; start does
     * not reset it.
     */
    private int depth;

    RedirectFollower(Context context) {
        this.context = context;
    }

    /**
     * Returns the URL of the first response outside 3xx, the current URL once 20 hops have been
     * counted, or null if the run is stopped or all three tries of a hop fail. A deeper hop's
     * result is returned as it is, so a null from that hop ends the chain without another try at
     * this level.
     */
    private String followRedirects(Network network, String url, int timeout) {
        if (!running) {
            return null;
        }

        if (depth >= 20) {
            return url;
        }

        // The hop is counted before any request, so a hop that fails all its tries still counts
        // toward the limit of 20.
        depth++;
        // The post-decrement test runs the body at most three times: 3, 2 and 1 pass, and 0 stops
        // the loop.
        int tryTimes = 3;
        while (running && tryTimes-- > 0) {
            HttpURLConnection connection = null;
            try {
                final URL aUrl = new URL(url);
                // Opening through the bound Network sends the request over that Wi-Fi network even
                // when another network is the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && network != null) {
                    connection = (HttpURLConnection) network.openConnection(aUrl);
                } else {
                    connection = (HttpURLConnection) aUrl.openConnection();
                }
                HostResolver resolver = new HostResolver(url);
                try {
                    resolver.resolve(timeout, true);
                } catch (InterruptedException e) {
                    // the address check below decides
                }
                // A missing address throws into the catch below, which logs it and spends one try.
                if (resolver.getHostAddress() == null) {
                    throw new Exception("dns query fail");
                }

                connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8");
                // Without this the connection would follow redirects itself, and the 3xx branch
                // below would never see them.
                connection.setInstanceFollowRedirects(false);
                // The same timeout, 10000 ms from start, applies to the lookup, the connect and
                // the read.
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                connection.connect();
                int code = connection.getResponseCode();
                RedirectLog.log("UARedirect", "do redirect code:" + code);
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) location = connection.getHeaderField("location");
                    RedirectLog.log("UARedirect", "do redirect location:" + location);
                    if (location != null) {
                        String result = followRedirects(network, new URL(aUrl, location).toString(),  timeout);
                        return result;
                    } else {
                        // A 3xx without a Location header spends a try and repeats the same
                        // request; the finally block still disconnects first.
                        continue;
                    }
                } else {
                    return url;
                }
            } catch (SocketTimeoutException e) {
                RedirectLog.logError("UARedirect", "do redirect exception.", e);
            } catch (Exception e) {
                RedirectLog.logError("UARedirect", "do redirect exception.", e);
            } finally {
                // Runs on every path, including the return of a recursive result, so each hop's
                // connection is closed once it is done.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    void stop() {
        running = false;
    }

    /**
     * running is set before the worker starts, so a later stop is seen by the worker's checks.
     * Callbacks run on the worker thread, and a run delivers at most one of them; a stopped run
     * delivers none.
     */
    void start(final String url, final RedirectCallback callback) {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Network network = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NetworkBinder binder = null;
                    try {
                        RedirectLog.log("UARedirect", "bind network begin.");
                        binder = new NetworkBinder(context);
                        binder.register();
                        // Polls every 100 ms for up to 2000 ms, about 20 checks, and ends early
                        // once the system callback has supplied a network.
                        long startMills = System.currentTimeMillis();
                        while (running && System.currentTimeMillis() - startMills < 2000) {
                            network = binder.getNetwork();
                            if (network != null) {
                                break;
                            }
                            SystemClock.sleep(100);
                        }
                        RedirectLog.log("UARedirect", "bind network end." + network);
                        // A run stopped during binding returns here without any callback.
                        if (!running) {
                            RedirectLog.log("UARedirect", "bind network ignore");
                            return;
                        }
                        if (network == null) {
                            RedirectLog.log("UARedirect", "bind network fail.");
                            if (callback != null) {
                                callback.onFailure(-1, "bind network fail");
                            }
                            return;
                        }
                    } finally {
                        // The callback is unregistered before any request is made, but the Network
                        // already found is still passed to followRedirects.
                        if (binder != null) {
                            binder.unregister();
                        }
                    }
                }
                RedirectLog.log("UARedirect", "redirect begin:" + url);
                // network stays null below Lollipop, so followRedirects falls back to the default
                // connection there.
                String result = followRedirects(network, url, 10000);
                RedirectLog.log("UARedirect", "redirect end:" + result);
                if (!running) {
                    RedirectLog.log("UARedirect", "redirect ignore");
                    return;
                }
                if (result == null || result.length() == 0) {
                    RedirectLog.log("UARedirect", "redirect location empty.");
                    if (callback != null) {
                        callback.onFailure(-1, "redirect location empty");
                    }
                    return;
                }
                RedirectLog.log("UARedirect", "redirect location success. deep:" + depth);
                if (callback != null) callback.onSuccess(result);
            }
        }, "UARedirectThread").start();
    }

    /**
     * Registers for Wi-Fi networks with internet capability and keeps the latest available one.
     * onLost clears it, so getNetwork returns null until another network arrives. The field is
     * written on the system's callback thread and read by the worker's poll loop.
     */
    private class NetworkBinder {
        private Context context;
        private ConnectivityManager connectivityManager;
        private ConnectivityManager.NetworkCallback networkCallback;
        private Network network;

        NetworkBinder(Context context) {
            this.context = context;
        }

        void register() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network n) {
                        network = n;
                    }

                    @Override
                    public void onLost(Network n) {
                        network = null;
                    }
                };
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            }
        }

        void unregister() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Skips unregistering when register never created a callback; unregister failures
                // are only logged.
                if (connectivityManager != null && networkCallback != null) {
                    try {
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                    } catch (Exception e) {
                        RedirectLog.logError("UARedirect", "unregister network callback exception.", e);
                    }
                }
            }
        }

        Network getNetwork() {
            return network;
        }
    }

    /**
     * Like ConnectCallback, except that success carries the final URL reached.
     */
    public interface RedirectCallback {
        void onSuccess(String url);
        void onFailure(int code, String msg);
    }
}
