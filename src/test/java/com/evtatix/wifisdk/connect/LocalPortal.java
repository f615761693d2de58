package com.evtatix.wifisdk.connect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A portal on 127.0.0.1 for the login tests. Each path answers through a function of the request;
 * "/ping/check.html" is the online probe, which the logins reach through the wifisdk.probe
 * setting: it answers {"result":"success"} once online is set, else what probe gives.
 */
class LocalPortal {

    /** One request: its path, query and form fields (decoded). */
    static class Req {
        String path;
        Map<String, String> params = new HashMap<>();
    }

    /** A reply: status, Location (or null) and body. */
    static String[] reply(int status, String location, String body) {
        return new String[]{String.valueOf(status), location, body};
    }

    final HttpServer server;
    final String base;
    final List<Req> requests = Collections.synchronizedList(new ArrayList<>());
    volatile boolean online = false;
    volatile Function<Req, String[]> probe = r -> reply(200, null, "");

    LocalPortal() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("wifisdk.probe", base);
        route("/ping/check.html", r -> online ? reply(200, null, "{\"result\":\"success\"}") : probe.apply(r));
    }

    void route(String path, Function<Req, String[]> handler) {
        server.createContext(path, ex -> answer(ex, handler));
    }

    private void answer(HttpExchange ex, Function<Req, String[]> handler) throws IOException {
        Req req = new Req();
        req.path = ex.getRequestURI().getPath();
        parse(ex.getRequestURI().getRawQuery(), req.params);
        try (InputStream in = ex.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), req.params);
        }
        requests.add(req);
        String[] r = handler.apply(req);
        if (r[1] != null) {
            ex.getResponseHeaders().add("Location", r[1]);
        }
        byte[] body = r[2].getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(Integer.parseInt(r[0]), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty() || s.startsWith("{")) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** The requests made to path, in order. */
    List<Req> to(String path) {
        List<Req> out = new ArrayList<>();
        synchronized (requests) {
            for (Req r : requests) {
                if (r.path.equals(path)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    void stop() {
        server.stop(0);
        System.clearProperty("wifisdk.probe");
    }

    /** Puts the device on Wi-Fi ssid. */
    static void onWifi(Context context, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:01:01");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, null);
    }
}
