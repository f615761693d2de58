/*
 * Process-wide holder of the most recent wifi network that offers internet, so callers can obtain
 * a Network object for that path. getInstance lazily creates one shared tracker; init registers a
 * NetworkCallback through an inner holder, which records each matching network as it becomes
 * available and, when the recorded one is lost, swaps in another match or null. getNetwork reads
 * the recorded value and returns null before init, before any match, or below Lollipop; release
 * unregisters the callback.
 */
package com.sysaren.linkme.lib.biswifi.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

public class WifiNetworkTracker {

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * tracker.
     */
    private volatile static WifiNetworkTracker instance;
    private static final Object lock = new Object();

    /**
     * Null until init; each init call replaces it.
     */
    private NetworkHolder holder;


    public static WifiNetworkTracker getInstance(){
        // The first check skips locking once the tracker exists; the second, under the lock, stops
        // two threads that both passed the first from each building one.
        if (instance == null) {
            synchronized (lock){
                if (instance == null) {
                    instance = new WifiNetworkTracker();
                }
            }
        }

        return instance;
    }

    public void init(Context context){
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        holder = new NetworkHolder(manager);
    }

    public void release(){
        if(holder != null){
            // The holder is kept after release, so getNetwork still returns the last recorded
            // network.
            holder.unregister();
        }
    }

    public Network getNetwork(){
        return holder != null ? holder.getNetwork() : null;
    }


    private static class NetworkHolder{

        private ConnectivityManager manager;
        private ConnectivityManager.NetworkCallback callback;
        /**
         * Written on the callback thread and read by getNetwork callers; volatile makes each write
         * visible to them.
         */
        private volatile Network network;

        NetworkHolder(ConnectivityManager manager){
            this.manager = manager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        WLogger.debug("WifiRegister", "network available " + network);
                        // Each newly available match overwrites the stored one, so with several
                        // wifi networks the latest to appear wins.
                        NetworkHolder.this.setNetwork(network);
                    }

                    @Override
                    public void onLost(Network network) {
                        WLogger.debug("WifiRegister", "network lost " + network);
                        // Only the stored network is replaced; another matching network is used if one remains.
                        if (network.equals(NetworkHolder.this.getNetwork())) {
                            Network other = null;
                            // Example: stored network A is lost while B still has wifi transport
                            // and internet, so B is stored; if A is lost and nothing else matches,
                            // null is stored.
                            for (Network n : NetworkHolder.this.manager.getAllNetworks()) {
                                NetworkCapabilities caps = NetworkHolder.this.manager.getNetworkCapabilities(n);
                                if (!n.equals(network) && caps != null
                                        && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                    other = n;
                                    break;
                                }
                            }
                            NetworkHolder.this.setNetwork(other);
                        }
                    }
                };

                // The system may fire onAvailable at once for networks already present, so the
                // network can be set before init returns.
                manager.registerNetworkCallback(builder.build(), callback);
            }
        }

        void unregister(){
            if (null != manager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && callback != null) {
                try {
                    manager.unregisterNetworkCallback(callback);
                } catch (Exception e) {
                    WLogger.warn("WifiRegister", "unregister network callback exception.", e);
                }
            }
        }

        void setNetwork(Network network){
            this.network = network;
        }

        Network getNetwork(){
            return this.network;
        }
    }

}
