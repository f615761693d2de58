/*
 * Stand-in for the library's back-end server, which cannot be had. A small HTTP server on the
 * JDK's own com.sun.net.httpserver, bound to 127.0.0.1. It answers from a JSON data file of its
 * own, in which "{server}" stands for its own address; it encrypts, signs and gzips as the library
 * expects, with the stand-in keys of ILibSecureContract (stubs/lib). Endpoints are registered by
 * path; CoreEndpoints has those of the modules. A path listed under "errors" in the data is
 * answered with that HTTP status instead.
 *
 * Run: StandInServer [port [data file]]; port 0 picks a free one.
 */
package com.sysaren.linkme.lib.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sysaren.linkme.lib.secure.ILibSecureContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    public static final String DEFAULT_DATA = "stubs/server/standin-data.json";

    /** Answers one request. */
    public interface Endpoint {
        void handle(Call call) throws IOException;
    }

    static final Gson GSON = new Gson();

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();

    private StandInServer(HttpServer http, String dataFile) throws IOException {
        this.http = http;
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        this.data = JsonParser.parseString(text.replace("{server}", getAddress())).getAsJsonObject();
        http.createContext("/", this::dispatch);
    }

    /**
     * Starts a server on 127.0.0.1 (port 0: any free port) with the modules' endpoints, the
     * managers' endpoints and the China Mobile portal.
     */
    public static StandInServer start(int port, String dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server = new StandInServer(http, dataFile);
        CoreEndpoints.register(server);
        ManagersStandIn.register(http);
        CmccPortalStandIn.register(http);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Stand-in server at " + server.getAddress()
                + "; point the library at it with -Dbiswifi.server=" + server.getAddress());
    }

    /**
     * A path ending in "*" takes every path that starts with the rest.
     */
    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The data it answers from; changes take effect at the next request. */
    public JsonObject data() {
        return data;
    }

    public void stop() {
        http.stop(0);
    }

    private Endpoint find(String path) {
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null) {
            for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
                String key = e.getKey();
                if (key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1))) {
                    return e.getValue();
                }
            }
        }
        return endpoint;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Call call = new Call(exchange, data);
            JsonObject errors = data.has("errors") ? data.getAsJsonObject("errors") : new JsonObject();
            Endpoint endpoint = find(path);
            if (errors.has(path)) {
                call.reply(errors.get(path).getAsInt(), null);
            } else if (endpoint == null) {
                call.reply(404, null);
            } else {
                endpoint.handle(call);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** One request: its parameters (query and form), the data, and the ways to answer. */
    public static class Call {
        public final HttpExchange exchange;
        public final JsonObject data;
        private final Map<String, String> params = new HashMap<>();

        Call(HttpExchange exchange, JsonObject data) throws IOException {
            this.exchange = exchange;
            this.data = data;
            parse(exchange.getRequestURI().getRawQuery());
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** Null when absent. */
        public String param(String name) {
            return params.get(name);
        }

        /** Sends the body as JSON; a null body sends none. */
        public void reply(int status, String body) throws IOException {
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        /** HTTP 200 with the body's code "200". */
        public void ok(JsonObject body) throws IOException {
            body.addProperty("code", "200");
            body.addProperty("msg", "success");
            reply(200, body.toString());
        }

        /** HTTP 200 with an error code in the body. */
        public void fail(String code, String msg) throws IOException {
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("msg", msg);
            reply(200, body.toString());
        }

        /**
         * False, after answering code 403, when the "signature" parameter is not the expected one.
         */
        public boolean checkSignature(String expected) throws IOException {
            if (expected.equals(param("signature"))) {
                return true;
            }
            fail("403", "bad signature");
            return false;
        }
    }

    // The library's ciphers, on the same stand-in keys.

    /** DES3 under the APP_NEW key, Base64. */
    public static String encryptAppNew(String text) {
        return ILibSecureContract.Factory.getSingleInstance().des3Encode(ILibSecureContract.Des3KeyType.APP_NEW, text);
    }

    /** DES3 under the server key of that index, Base64. */
    public static String encryptIndexKey(String keyIndex, String text) {
        return ILibSecureContract.Impl.des3(Cipher.ENCRYPT_MODE, ILibSecureContract.Impl.indexKey(keyIndex), text);
    }

    /** DES3/CBC under a user's security key (its first 24 bytes), IV "01234567", upper-case hex. */
    public static String encryptUserKey(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24), "DESede"),
                    new IvParameterSpec("01234567".getBytes(StandardCharsets.US_ASCII)));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of the gzipped UTF-8 text. */
    public static String gzipBase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static String json(JsonElement element) {
        return GSON.toJson(element);
    }
}
