/*
 * Opens remote URLs with HttpURLConnection and reports what came back. fetch makes a GET request
 * with a timeout and stores the response code in an HttpResVO. As the result, it stores the URL
 * the connection reports after the request, which can differ from urlPath when the connection
 * followed redirects. getRedirectLocation turns redirect following off and reads the Location
 * header of the first response. The private helpers share the static connection field:
 * probeResponseCode sets it, and readResponseBody and disconnect work on it, so probeResponseCode
 * has to run before either of them.
 */
package com.chinamobile.app.lib.util;

import com.chinamobile.app.lib.data.HttpResVO;
import com.chinamobile.app.lib.inter.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 功能：打开远程链接
 */
public final class HttpUtil {
    // 全局标识符
    private static final String METHOD_POST = "POST";

    // 全局Class
    private static HttpURLConnection connection = null;

    /***************************************************************************
     * 说明： 读取内容
     *
     * @return
     * @throws IOException
     */
    private static String readResponseBody() throws IOException {
        // Reads the body of the shared connection line by line and ends every line with "\n",
        // including the last. For example, a body of "a\r\nb" becomes "a\nb\n", and an empty body
        // gives "". The connection must already be set, or this throws NullPointerException.
        StringBuffer returnValue = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String inputLine = null;

        while ((inputLine = reader.readLine()) != null) {
            returnValue.append(inputLine).append("\n");
        }

        return returnValue.toString();
    }

    /**
     * 读取URL内容
     **/
    public static HttpResVO fetch(String urlPath, int timeout) {
        // 入口
        HttpResVO resVO = new HttpResVO();
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        // 主体
        try {
            // 创建HttpURLConnection类
            final URL url = new URL(urlPath);

            urlConnection = (HttpURLConnection) url.openConnection();// 初始化httpUrlConnection对象
            // Timeouts are in milliseconds, and any value of zero or less falls back to 10000. So
            // a timeout of 0 gives 10000, and 3000 stays 3000.
            urlConnection.setConnectTimeout((timeout > 0) ? timeout : 10000); // 设置超时时间为10秒
            urlConnection.setReadTimeout((timeout > 0) ? timeout : 10000); // 设置读取超时

            // 真正建立链接
            urlConnection.connect();

            // 输出返回值
            inputStream = urlConnection.getInputStream();
            // getInputStream above throws for error statuses (400 and up), so the code is recorded
            // only when the response got this far. In that case the catch runs and resVO keeps its
            // defaults.
            System.out.println("返回码: " + urlConnection.getResponseCode());
            resVO.setCode(urlConnection.getResponseCode());
            System.out.println(urlConnection.getURL().toString());
            // The result is the connection's URL string, not the response body.
            String result = urlConnection.getURL().toString();
            if (Constants.DEBUG) {
                System.out.println("...check...env...targeturl...:" + result);
            }

            // 输出返回值
            resVO.setResult(result);
        } catch (Exception e) {
            // 错误处理
            if (Constants.DEBUG) {
                // inputStream is still null here when the failure came before getInputStream, and
                // it is passed to the reporter as it stands.
                e.printStackTrace();
            }

            // 异常上报
            Constants.ErrorReporter.buildError(e, 0, "" + SettingUtility.getThisMac(),
                    inputStream, null);
        } finally {
            // 完全关闭连接
            try {
                // urlConnection is null when the URL constructor or openConnection threw, so the
                // null check keeps the finally block from throwing.
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // resVO is never null; on failure it carries only the fields set before the exception.
        return resVO;
    }

    /**
     * 获取重定向地址
     *
     * @param urlPath
     * @param timeout
     * @throws IOException
     * @return String
     */
    public static String getRedirectLocation(String urlPath, int timeout) throws IOException {
        URL url = new URL(urlPath);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // With redirects off, a 3xx response is returned as is, so its Location header can be
        // read; for a 200 response the header is absent and null is returned.
        urlConnection.setInstanceFollowRedirects(false);
        // Uses the same fallback as fetch: a timeout of zero or less becomes 10000 ms.
        urlConnection.setConnectTimeout((timeout > 0) ? timeout : 10000);
        urlConnection.setReadTimeout((timeout > 0) ? timeout : 10000);
        String location;
        try {
            // Reading a header field makes the connection send the request implicitly, so no
            // connect call is needed.
            location = urlConnection.getHeaderField("Location");
        } finally {
            // Disconnects even when reading the header throws.
            urlConnection.disconnect();
        }

        return location;
    }

    /***************************************************************************
     * 说明： 关闭连接
     */
    private static void disconnect() {
        try {
            // Closes whatever connection probeResponseCode last stored; it does nothing if none
            // was stored.
            if (null != connection) {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int probeResponseCode(String urlPath) throws IOException {
        URL url = new URL(urlPath);
        // Replaces the shared connection, so a later disconnect or readResponseBody acts on this
        // one.
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        // getResponseCode sends the request and returns -1 when the response is not valid HTTP.
        return connection.getResponseCode();
    }

    private static void warmUp() {
    }
}
