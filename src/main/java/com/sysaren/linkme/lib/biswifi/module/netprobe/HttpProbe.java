package com.sysaren.linkme.lib.biswifi.module.netprobe;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Whether the URL is reached without a portal in between: a 200 or 204 answer, not a redirect.
 */
class HttpProbe extends ProbeTask {
    private final String url;

    HttpProbe(String url, ProbeListener listener) {
        super(listener);
        this.url = url;
    }

    @Override
    protected void execute() {
        long startTime = System.currentTimeMillis();
        int code = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            code = connection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        result = new ProbeResult("online", System.currentTimeMillis(), code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT);
        result.put("target", url);
        result.put("code", code);
        result.put("duration", System.currentTimeMillis() - startTime);
        finish();
    }
}
