/*
 * Stand-in for the library's back-end server (see StandInServer): the endpoints its modules call,
 * answered from the data file. An unknown session or guest is answered with code 602 (expired);
 * a wrong signature with 403.
 */
package com.sysaren.linkme.lib.net;

import static com.sysaren.linkme.lib.net.StandInServer.GSON;
import static com.sysaren.linkme.lib.net.StandInServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysaren.linkme.lib.secure.ILibSecureContract;
import com.sysaren.linkme.lib.secure.ILibSecureContract.SingleKeyType;
import com.sysaren.linkme.lib.secure.ILibSecureContract.SingleType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

final class CoreEndpoints {

    private static final ILibSecureContract SECURE = ILibSecureContract.Factory.getSingleInstance();

    private CoreEndpoints() {
    }

    static void register(StandInServer server) {
        server.register("/pawf-core/rest/V7/getGlobalConfig", CoreEndpoints::globalConfig);
        server.register("/pawf-cms/rest/cms/getSysConfig", CoreEndpoints::sysConfig);
        server.register("/pawf-core/rest/v5/getSsid", CoreEndpoints::ssidConfig);
        server.register("/pawf-core/rest/uclogin/linkme/v3/getCardInfo", CoreEndpoints::userCards);
        server.register("/pawf-core/rest/uclogin/linkme/v2/getCardInfo", CoreEndpoints::userCards);
        server.register("/pawf-core/rest/visitor/v3/getCardInfo", CoreEndpoints::guestCards);
        server.register("/pawf-core/rest/visitor/v2/getCardInfo", CoreEndpoints::guestCards);
        server.register("/pawf-core/rest/uclogin/v5/getPortalInfo", CoreEndpoints::userPortal);
        server.register("/pawf-core/rest/visitor/getPortalInfo", CoreEndpoints::guestPortal);
        server.register("/pawf-core/rest/v2/checkHp", CoreEndpoints::checkAp);
        server.register("/pawf-core/rest/highqtypkg/v2", CoreEndpoints::ssidRepo);
        server.register("/pawf-core/rest/v2/appidscore", CoreEndpoints::appIdScore);
        server.register("/pawf-core/rest/v1/getHotSpotModelScript", CoreEndpoints::decisionModel);
        server.register("/pawf-core/rest/v5/checkNet*", CoreEndpoints::checkNet);
        server.register("/wifi-core/rest/v5/checkNet*", CoreEndpoints::checkNet);
    }

    /** "globalConfig", as DES3 (APP_NEW) text in data. */
    private static void globalConfig(StandInServer.Call call) throws IOException {
        JsonObject body = new JsonObject();
        if (call.data.has("globalConfig")) {
            body.addProperty("data", StandInServer.encryptAppNew(json(call.data.get("globalConfig"))));
        }
        call.ok(body);
    }

    /** The "sysConfig" entry of the moduleCode. */
    private static void sysConfig(StandInServer.Call call) throws IOException {
        String module = call.param("moduleCode");
        if (!call.checkSignature(SECURE.getSignature(SingleKeyType.APP_NEW, module, call.param("configCode"),
                call.param("timestamp"), call.param("nonce")))) {
            return;
        }
        JsonObject body = new JsonObject();
        body.add("data", call.data.getAsJsonObject("sysConfig").get(module));
        call.ok(body);
    }

    /** "ssidConfig": the whole list, or an empty one when the caller's updatedTimestamp is as new. */
    private static void ssidConfig(StandInServer.Call call) throws IOException {
        JsonObject config = call.data.getAsJsonObject("ssidConfig");
        long updated = config.get("lastUpdatedTime").getAsLong();
        JsonObject data = new JsonObject();
        data.addProperty("lastUpdatedTime", updated);
        data.add("ssidList", isNewer(call.param("updatedTimestamp"), updated) ? new JsonArray() : config.get("ssidList"));
        JsonObject body = new JsonObject();
        body.add("data", data);
        call.ok(body);
    }

    /** The session's cards of the wifiType (all when empty), under the user's security key. */
    private static void userCards(StandInServer.Call call) throws IOException {
        JsonObject user = find(call.data, "users", "sessionId", call.param("jsessionid"));
        if (user == null) {
            call.fail("602", "session expired");
            return;
        }
        String key = user.get("securityKey").getAsString();
        cards(call, user, text -> StandInServer.encryptUserKey(key, text));
    }

    private static void guestCards(StandInServer.Call call) throws IOException {
        JsonObject guest = guest(call, "wifiType");
        if (guest != null) {
            cards(call, guest, StandInServer::encryptAppNew);
        }
    }

    private static void cards(StandInServer.Call call, JsonObject holder, UnaryOperator<String> encrypt) throws IOException {
        String wifiType = call.param("wifiType");
        JsonArray cards = new JsonArray();
        for (JsonElement card : holder.getAsJsonArray("cards")) {
            if (wifiType == null || wifiType.isEmpty() || wifiType.equals(card.getAsJsonObject().get("wifiType").getAsString())) {
                cards.add(card);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("cardInfos", encrypt.apply(json(cards)));
        JsonObject body = new JsonObject();
        body.add("data", data);
        call.ok(body);
    }

    private static void userPortal(StandInServer.Call call) throws IOException {
        JsonObject user = find(call.data, "users", "sessionId", call.param("jsessionid"));
        if (user == null) {
            call.fail("602", "session expired");
            return;
        }
        String key = user.get("securityKey").getAsString();
        portal(call, text -> StandInServer.encryptUserKey(key, text));
    }

    private static void guestPortal(StandInServer.Call call) throws IOException {
        if (guest(call, "deviceType") != null) {
            portal(call, StandInServer::encryptAppNew);
        }
    }

    /** "portal": its portalInfos and template, unless the caller's updateTime is as new. */
    private static void portal(StandInServer.Call call, UnaryOperator<String> encrypt) throws IOException {
        JsonObject portal = call.data.getAsJsonObject("portal");
        long updated = portal.get("updateTime").getAsLong();
        JsonObject body = new JsonObject();
        body.addProperty("updateTime", updated);
        if (!isNewer(call.param("updateTime"), updated)) {
            body.addProperty("portalInfos", encrypt.apply(json(portal.get("portalInfos"))));
            body.addProperty("template", encrypt.apply(json(portal.get("template"))));
        }
        call.ok(body);
    }

    /**
     * The guest of visitorToken and deviceID, after checking the signature over them, the named
     * parameter, timestamp and nonce; null when answered already.
     */
    private static JsonObject guest(StandInServer.Call call, String signed) throws IOException {
        String token = call.param("visitorToken");
        String deviceId = call.param("deviceID");
        if (!call.checkSignature(SECURE.getSignature(SingleKeyType.APP_NEW, SingleType.SHA256, token, deviceId,
                call.param(signed), call.param("timestamp"), call.param("nonce")))) {
            return null;
        }
        JsonObject guest = find(call.data, "guests", "guestToken", token);
        if (guest == null || !guest.get("deviceId").getAsString().equals(deviceId)) {
            call.fail("602", "guest token expired");
            return null;
        }
        return guest;
    }

    /**
     * The "checkAp" records whose SSID and BSSID were asked for together (ssids and base64Bssid are
     * JSON arrays in the same order), passwords under the server key of keyIndex.
     */
    private static void checkAp(StandInServer.Call call) throws IOException {
        JsonElement deviceId = JsonParser.parseString(call.param("deviceInfo")).getAsJsonObject().get("deviceID");
        String device = deviceId == null ? null : deviceId.getAsString();
        String base64Bssid = call.param("base64Bssid");
        String timestamp = call.param("timestamp");
        if (!call.checkSignature(SECURE.getSignature(device, timestamp, SingleType.SHA1, device, base64Bssid, timestamp,
                call.param("nonce")))) {
            return;
        }
        List<String> ssids = stringList(call.param("ssids"));
        List<String> bssids = stringList(new String(Base64.getMimeDecoder().decode(base64Bssid), StandardCharsets.UTF_8));
        Set<String> asked = new HashSet<>();
        for (int i = 0; i < ssids.size(); i++) {
            asked.add(ssids.get(i) + "/" + bssids.get(i).toLowerCase(Locale.US));
        }
        JsonObject checkAp = call.data.getAsJsonObject("checkAp");
        String keyIndex = checkAp.get("keyIndex").getAsString();
        JsonArray found = new JsonArray();
        for (JsonElement element : checkAp.getAsJsonArray("aps")) {
            JsonObject ap = element.getAsJsonObject();
            if (asked.contains(ap.get("ssid").getAsString() + "/" + ap.get("bssid").getAsString().toLowerCase(Locale.US))) {
                found.add(withPassword(ap, keyIndex));
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("keyIndex", keyIndex);
        body.add("ssids", found);
        call.ok(body);
    }

    /** The first count "repo" entries, passwords under the key of keyIndex, as DES3(Base64(gzip(JSON))). */
    private static void ssidRepo(StandInServer.Call call) throws IOException {
        String deviceId = call.param("deviceID");
        String count = call.param("count");
        String timestamp = call.param("timestamp");
        if (!call.checkSignature(SECURE.getSignature(deviceId, timestamp, SingleType.SHA1, deviceId, count, timestamp,
                call.param("nonce")))) {
            return;
        }
        JsonObject repo = call.data.getAsJsonObject("repo");
        String keyIndex = repo.get("keyIndex").getAsString();
        JsonArray entries = new JsonArray();
        for (JsonElement entry : repo.getAsJsonArray("entries")) {
            if (entries.size() < Integer.parseInt(count)) {
                entries.add(withPassword(entry.getAsJsonObject(), keyIndex));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("keyIndex", keyIndex);
        data.addProperty("pkg", StandInServer.encryptAppNew(StandInServer.gzipBase64(json(entries))));
        JsonObject body = new JsonObject();
        body.add("data", data);
        call.ok(body);
    }

    private static void appIdScore(StandInServer.Call call) throws IOException {
        JsonObject body = new JsonObject();
        body.add("scoremap", call.data.get("scores"));
        call.ok(body);
    }

    /**
     * "decisionModel": its lines as Base64 of the gzipped text, or code 6009 when the caller's
     * lastUpdatedTime is as new.
     */
    private static void decisionModel(StandInServer.Call call) throws IOException {
        String deviceId = call.param("deviceId");
        String last = call.param("lastUpdatedTime");
        if (!call.checkSignature(SECURE.getSignature(SingleKeyType.APP_NEW, SingleType.SHA256, deviceId, last, call.param("nonce")))) {
            return;
        }
        JsonObject model = call.data.getAsJsonObject("decisionModel");
        JsonObject body = new JsonObject();
        if (model != null) {
            long updated = model.get("lastUpdatedTime").getAsLong();
            if (isNewer(last, updated)) {
                call.fail("6009", "no update");
                return;
            }
            JsonObject data = new JsonObject();
            data.addProperty("model", StandInServer.gzipBase64(String.join("\n", stringList(json(model.get("lines"))))));
            data.addProperty("tag", model.get("tag").getAsString());
            data.addProperty("lastUpdatedTime", updated);
            body.add("data", data);
        }
        call.ok(body);
    }

    /** "checkNet": its HTTP code, and its Location and body when given. */
    private static void checkNet(StandInServer.Call call) throws IOException {
        JsonObject check = call.data.getAsJsonObject("checkNet");
        if (check.has("location")) {
            call.exchange.getResponseHeaders().set("Location", check.get("location").getAsString());
        }
        call.reply(check.get("code").getAsInt(), check.has("body") ? check.get("body").getAsString() : null);
    }

    private static boolean isNewer(String since, long updated) {
        return since != null && !since.isEmpty() && Long.parseLong(since) >= updated;
    }

    private static JsonObject withPassword(JsonObject record, String keyIndex) {
        JsonObject copy = record.deepCopy();
        if (copy.has("pwd")) {
            copy.addProperty("pwd", StandInServer.encryptIndexKey(keyIndex, copy.get("pwd").getAsString()));
        }
        return copy;
    }

    private static JsonObject find(JsonObject data, String list, String field, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(field).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<String> stringList(String json) {
        return GSON.fromJson(json, List.class);
    }
}
