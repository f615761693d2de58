// Stand-in for the CMCC portal interface, probe and scan-report servers that the China Mobile
// library (com.chinamobile.app.lib) talks to; the real servers are not to be had.
package com.sysaren.linkme.lib.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One access controller with its portal. Mounted by {@link #register}, it answers the library at:
 * <ul>
 * <li>/cmcc/probe (the portal probe, setting cmcc.home.url): a client without a session is
 * redirected to /cmcc/portal with the AP parameters; one with a session gets the page itself;</li>
 * <li>/wsmp/interface (the portal interface, setting cmcc.wsmpurl = .../wsmp/interface?): the JSON
 * actions login, logout, checkonline and addPinganResultInfo;</li>
 * <li>/cmcc/q and /cmcc/s_plus (the scan-report server, setting cmcc.scan.server = .../cmcc/): the
 * SSID list and the scan report.</li>
 * </ul>
 * Sessions are keyed by the client's address, as the controller sees it.
 */
public final class CmccPortalStandIn {

    /** The controller's own data. */
    static final String AC_NAME = "standin-ac-01";
    static final String NAS_ID = "0101";
    static final String AP_MAC = "02:00:00:00:01:01";
    static final String SSID = "CMCC";
    static final Set<String> VNO_CODES = Set.of("PINGAN");
    /** The SSID list: name and type (1 China Mobile, 2 China Telecom, 3 China Unicom). */
    static final String[][] SSIDS = {{"CMCC", "1"}, {"CMCC-WEB", "1"}, {"and-Business", "1"}, {"ChinaNet", "2"},
            {"ChinaUnicom", "3"}};
    /** Fields of a scan record: ssid`bssid`mac`rssi`aps`wlanacname`lon`lat`model`maker`phone`operator`signal`aps. */
    static final int SCAN_FIELDS = 14;

    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final List<JsonObject> results = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> reports = Collections.synchronizedList(new ArrayList<>());

    private CmccPortalStandIn() {
    }

    public static CmccPortalStandIn register(HttpServer server) {
        CmccPortalStandIn standIn = new CmccPortalStandIn();
        server.createContext("/cmcc/probe", standIn::probe);
        server.createContext("/cmcc/portal", ex -> send(ex, 200, "text/html", "<html><body>portal " + AC_NAME + "</body></html>"));
        server.createContext("/wsmp/interface", standIn::portalInterface);
        server.createContext("/cmcc/q", standIn::ssidList);
        server.createContext("/cmcc/s_plus", standIn::scanReport);
        return standIn;
    }

    /** The error results received (bodies of addPinganResultInfo), oldest first. */
    public List<JsonObject> results() {
        return new ArrayList<>(results);
    }

    /** The scan records received, each split into its fields. */
    public List<String[]> reports() {
        return new ArrayList<>(reports);
    }

    private void probe(HttpExchange ex) throws IOException {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        if (sessions.containsKey(client)) {
            send(ex, 200, "text/html", "<html><body>home</body></html>");
            return;
        }
        String portal = "http://" + ex.getRequestHeaders().getFirst("Host") + "/cmcc/portal?wlanacname=" + AC_NAME
                + "&wlanuserip=" + client + "&ssid=" + SSID + "&apmac=" + AP_MAC + "&nasid=" + NAS_ID
                + "&wlanacip=" + ex.getLocalAddress().getAddress().getHostAddress();
        ex.getResponseHeaders().set("Location", portal);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void portalInterface(HttpExchange ex) throws IOException {
        JsonObject head;
        JsonObject body;
        try (InputStream in = ex.getRequestBody()) {
            JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            head = request.getAsJsonObject("head");
            body = request.getAsJsonObject("body");
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request");
            return;
        }
        if (head == null || body == null) {
            send(ex, 400, "text/plain", "no head or body");
            return;
        }
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        String action = text(head, "action");
        JsonObject reply = new JsonObject();
        String reason;
        if ("login".equals(action)) {
            reason = login(head, body, client, reply);
        } else if ("logout".equals(action)) {
            reason = logout(head, body, client);
        } else if ("checkonline".equals(action)) {
            reason = checkOnline(body, reply);
        } else if ("addPinganResultInfo".equals(action)) {
            reason = text(body, "resultCode").isEmpty() ? "no resultCode" : null;
            if (reason == null) {
                results.add(body.deepCopy());
            }
        } else {
            reason = "unknown action " + action;
        }
        JsonObject replyHead = new JsonObject();
        replyHead.addProperty("retflag", reason == null ? "0" : "1");
        replyHead.addProperty("reason", reason == null ? "" : reason);
        JsonObject root = new JsonObject();
        root.add("head", replyHead);
        root.add("body", reply);
        send(ex, 200, "application/json", root.toString());
    }

    private String login(JsonObject head, JsonObject body, String client, JsonObject reply) {
        String reason = checkRequest(head, body, client);
        if (reason == null && text(body, "custCode").isEmpty()) {
            reason = "no custCode";
        }
        if (reason != null) {
            return reason;
        }
        JsonObject session = new JsonObject();
        session.addProperty("custCode", text(body, "custCode"));
        session.addProperty("mac", text(body, "mac"));
        session.addProperty("sessionid", UUID.randomUUID().toString().replace("-", ""));
        sessions.put(client, session);
        reply.addProperty("sessionid", text(session, "sessionid"));
        reply.addProperty("hbInterval", "1800");
        return null;
    }

    private String logout(JsonObject head, JsonObject body, String client) {
        String reason = checkRequest(head, body, client);
        if (reason != null) {
            return reason;
        }
        JsonObject session = sessions.get(client);
        if (session == null || !text(session, "custCode").equals(text(body, "custCode"))) {
            return "not online";
        }
        sessions.remove(client);
        return null;
    }

    /** The request must name a known VNO, this controller and the address it comes from. */
    private static String checkRequest(JsonObject head, JsonObject body, String client) {
        if (!VNO_CODES.contains(text(head, "vnoCode"))) {
            return "unknown vnoCode";
        }
        if (!AC_NAME.equals(text(body, "wlanacname"))) {
            return "unknown wlanacname";
        }
        if (!client.equals(text(body, "ip"))) {
            return "ip is not the client's";
        }
        return null;
    }

    private String checkOnline(JsonObject body, JsonObject reply) {
        String mac = text(body, "mac");
        for (JsonObject session : sessions.values()) {
            if (!mac.isEmpty() && mac.equals(text(session, "mac"))) {
                reply.addProperty("status", "1");
                return null;
            }
        }
        return "offline";
    }

    private void ssidList(HttpExchange ex) throws IOException {
        JsonArray list = new JsonArray();
        for (int i = 0; i < SSIDS.length; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("ssid", SSIDS[i][0]);
            item.addProperty("stype", SSIDS[i][1]);
            item.addProperty("sort", i);
            list.add(item);
        }
        send(ex, 200, "application/json", list.toString());
    }

    /** Takes the query's Base64 scan record (under whatever name) from a known VNO. */
    private void scanReport(HttpExchange ex) throws IOException {
        String vnocode = null;
        String[] record = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if ("vnocode".equals(name)) {
                vnocode = value;
            } else if (record == null) {
                record = decodeRecord(value);
            }
        }
        if (!VNO_CODES.contains(vnocode) || record == null) {
            send(ex, 400, "application/json", "{\"code\":1,\"des\":\"no scan record\"}");
            return;
        }
        reports.add(record);
        send(ex, 200, "application/json", "{\"code\":0,\"des\":\"ok\"}");
    }

    private static String[] decodeRecord(String value) {
        try {
            String[] fields = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8).split("`", -1);
            return fields.length >= SCAN_FIELDS ? fields : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
