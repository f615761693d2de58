// Stand-in for the back end's password, luck and billing endpoints, which are not in the tree.
package com.sysaren.linkme.lib.net;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sysaren.linkme.lib.biswifi.util.SecureUtils;
import com.sysaren.linkme.lib.secure.ILibSecureContract;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Shared passwords are kept by key, and the stand-in keys a shared AP by its BSSID. What is put is
 * served back by get, and by luck to the same SSID; a password reported wrong is dropped. Uploaded
 * billing records are kept. Signatures are checked with the stand-in keys of ILibSecureContract;
 * a wrong one gets code "401", a missing session "602".
 */
public class ManagersStandIn {

    private static final String KEY_INDEX = "1";
    private static final String[] BILLING_KEYS = {"YOUR_STG_BILLING_SECURITY_KEY", "YOUR_PRD_BILLING_SECURITY_KEY"};
    private static final Gson GSON = new Gson();
    private static final ILibSecureContract SECURE = ILibSecureContract.Factory.getSingleInstance();

    /** key -> {ssid, bssid, plain password, created time} */
    private static final Map<String, String[]> shared = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    private static final List<Map<String, Object>> billingRecords = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public static void register(HttpServer server) {
        shared.clear();
        billingRecords.clear();
        server.createContext("/pawf-core/rest/uclogin/getPwd/v4", handler(ManagersStandIn::getPwd));
        server.createContext("/pawf-core/rest/visitor/getPwd/v2", handler(ManagersStandIn::getPwdGuest));
        server.createContext("/pawf-uc/rest/linkme/shareWifi", handler(ManagersStandIn::shareWifi));
        server.createContext("/pawf-core/rest/uclogin/V2/reportPwdStatus", handler(ManagersStandIn::reportPwd));
        server.createContext("/pawf-core/rest/visitor/reportPwdStatus", handler(ManagersStandIn::reportPwdGuest));
        server.createContext("/pawf-core/rest/reportBssidInfo", handler(ManagersStandIn::reportBssid));
        server.createContext("/pawf-core/rest/luck/getRootPwd/v2", handler(ManagersStandIn::luckPwd));
        server.createContext("/pawf-core/rest/V2/getAccountConfig", handler(ManagersStandIn::accountConfig));
        server.createContext("/pawf-account/wifilog/v4/upload", handler(ManagersStandIn::upload));
    }

    /** The billing records uploaded so far, as parsed JSON objects. */
    public static List<Map<String, Object>> billingRecords() {
        synchronized (billingRecords) {
            return new ArrayList<>(billingRecords);
        }
    }

    private interface Endpoint {
        Object answer(Map<String, String> p, HttpExchange exchange);
    }

    private static HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            byte[] body;
            try {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = GSON.toJson(endpoint.answer(parseForm(form), exchange)).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, Object> reply(String code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        if (data != null) {
            map.put("data", data);
        }
        return map;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String encryptForIndex(String plain) {
        return ILibSecureContract.Impl.des3(Cipher.ENCRYPT_MODE, ILibSecureContract.Impl.indexKey(KEY_INDEX), plain);
    }

    private static Object getPwd(Map<String, String> p, HttpExchange ex) {
        if (empty(p.get("jsessionid"))) {
            return reply("602", "session expired", null);
        }
        String sign = SECURE.getSignature(p.get("deviceId"), p.get("timestamp"), ILibSecureContract.SingleType.SHA1,
                p.get("deviceId"), p.get("appid"), p.get("key"), p.get("timestamp"), p.get("nonce"));
        return servePwd(p, sign);
    }

    private static Object getPwdGuest(Map<String, String> p, HttpExchange ex) {
        String sign = SECURE.getSignature(p.get("deviceID"), p.get("timestamp"), ILibSecureContract.SingleType.SHA256,
                p.get("visitorToken"), p.get("deviceID"), p.get("appid"), p.get("key"), p.get("timestamp"), p.get("nonce"));
        return servePwd(p, sign);
    }

    private static Object servePwd(Map<String, String> p, String sign) {
        if (!sign.equals(p.get("signature"))) {
            return reply("401", "bad signature", null);
        }
        String[] entry = shared.get(p.get("key"));
        if (entry == null) {
            return reply("404", "no password", null);
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("pwd", encryptForIndex(entry[2]));
        data.put("keyIndex", KEY_INDEX);
        return reply("200", "ok", data);
    }

    private static Object shareWifi(Map<String, String> p, HttpExchange ex) {
        String sign = SECURE.getSignature(ILibSecureContract.SingleKeyType.LINKME, ILibSecureContract.SingleType.SHA256,
                p.get("ssid"), p.get("bssid"), p.get("lng"), p.get("lat"), p.get("pwd"), p.get("timestamp"), p.get("nonce"));
        if (!sign.equals(p.get("signature"))) {
            return reply("401", "bad signature", null);
        }
        if (empty(p.get("jsessionid"))) {
            return reply("602", "session expired", null);
        }
        String ssid = new String(Base64.getMimeDecoder().decode(p.get("ssid")), StandardCharsets.UTF_8);
        String pwd = SECURE.des3Decode(ILibSecureContract.Des3KeyType.APP, p.get("pwd"));
        if (empty(p.get("bssid")) || pwd == null) {
            return reply("400", "bssid or pwd missing", null);
        }
        shared.put(p.get("bssid"), new String[]{ssid, p.get("bssid"), pwd, String.valueOf(System.currentTimeMillis())});
        return reply("200", "ok", null);
    }

    private static Object reportPwd(Map<String, String> p, HttpExchange ex) {
        if (empty(p.get("jsessionid"))) {
            return reply("602", "session expired", null);
        }
        String sign = SECURE.getSignature(ILibSecureContract.SingleKeyType.APP_NEW, p.get("key"), p.get("appid"),
                p.get("bssid"), p.get("ssid"), p.get("timestamp"), p.get("nonce"), p.get("status"));
        return dropReported(p, sign);
    }

    private static Object reportPwdGuest(Map<String, String> p, HttpExchange ex) {
        String sign = SECURE.getSignature(ILibSecureContract.SingleKeyType.APP_NEW, ILibSecureContract.SingleType.SHA256,
                p.get("visitorToken"), p.get("deviceID"), p.get("key"), p.get("appid"), p.get("bssid"), p.get("ssid"),
                p.get("timestamp"), p.get("nonce"), p.get("status"));
        return dropReported(p, sign);
    }

    /** Status "0" means the password was wrong. */
    private static Object dropReported(Map<String, String> p, String sign) {
        if (!sign.equals(p.get("signature"))) {
            return reply("401", "bad signature", null);
        }
        if ("0".equals(p.get("status"))) {
            shared.remove(p.get("key"));
        }
        return reply("200", "ok", null);
    }

    /** Answers the appid of the shared AP the key names: 11000 (shared). */
    private static Object reportBssid(Map<String, String> p, HttpExchange ex) {
        String sign = SECURE.getSignature(ILibSecureContract.SingleKeyType.APP_NEW,
                p.get("key"), p.get("bssid"), p.get("timestamp"), p.get("nonce"));
        if (!sign.equals(p.get("signature"))) {
            return reply("401", "bad signature", null);
        }
        if (!shared.containsKey(p.get("key"))) {
            return reply("404", "unknown key", null);
        }
        return reply("200", "ok", Collections.singletonMap("appid", "11000"));
    }

    /** Up to size passwords shared under each SSID of ssidArray (a JSON array). */
    private static Object luckPwd(Map<String, String> p, HttpExchange ex) {
        if (empty(p.get("jsessionid"))) {
            return reply("602", "session expired", null);
        }
        String sign = SECURE.getSignature(p.get("deviceId"), p.get("timestamp"), ILibSecureContract.SingleType.SHA1,
                p.get("deviceId"), p.get("size"), p.get("timestamp"), p.get("nonce"));
        if (!sign.equals(p.get("signature"))) {
            return reply("401", "bad signature", null);
        }
        List<String> ssids = Arrays.asList(GSON.fromJson(p.get("ssidArray"), String[].class));
        int size = Integer.parseInt(p.get("size"));
        Map<String, Integer> counts = new HashMap<>();
        List<Map<String, Object>> pwds = new ArrayList<>();
        synchronized (shared) {
            for (Map.Entry<String, String[]> e : shared.entrySet()) {
                String ssid = e.getValue()[0];
                if (ssids.contains(ssid) && counts.merge(ssid, 1, Integer::sum) <= size) {
                    Map<String, Object> pwd = new LinkedHashMap<>();
                    pwd.put("ssid", ssid);
                    pwd.put("key", e.getKey());
                    pwd.put("pwd", encryptForIndex(e.getValue()[2]));
                    pwd.put("createdTime", Long.parseLong(e.getValue()[3]));
                    pwds.add(pwd);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("keyIndex", KEY_INDEX);
        data.put("pwds", pwds);
        return reply("200", "ok", data);
    }

    /** The upload URL is this server's own. */
    private static Object accountConfig(Map<String, String> p, HttpExchange ex) {
        if (empty(p.get("deviceId"))) {
            return reply("400", "deviceId missing", null);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("pawfAccountUrl", "http://" + host + "/pawf-account/wifilog/v4/upload");
        config.put("currentTime", System.currentTimeMillis() / 1000);
        config.put("pollInterval", "180");
        config.put("pollRepeat", "3");
        String json = GSON.toJson(Collections.singletonMap("accountConfig", config));
        return reply("200", "ok", SECURE.des3Encode(ILibSecureContract.Des3KeyType.APP_NEW, json));
    }

    /** The reply is {header:{code,msg}}, the code a string. */
    @SuppressWarnings("unchecked")
    private static Object upload(Map<String, String> p, HttpExchange ex) {
        String code = "200";
        if (empty(p.get("jsessionid"))) {
            code = "602";
        } else if (!validBillingSignature(p)) {
            code = "401";
        } else {
            for (Object record : GSON.fromJson(p.get("json"), List.class)) {
                billingRecords.add((Map<String, Object>) record);
            }
        }
        Map<String, String> header = new LinkedHashMap<>();
        header.put("code", code);
        header.put("msg", "200".equals(code) ? "ok" : "refused");
        return Collections.singletonMap("header", header);
    }

    private static boolean validBillingSignature(Map<String, String> p) {
        for (String key : BILLING_KEYS) {
            String sign = SecureUtils.sha1Sorted(p.get("json"), p.get("jsessionid"), p.get("nonce"), p.get("timestamp"), key);
            if (sign.equals(p.get("signature"))) {
                return true;
            }
        }
        return false;
    }
}
