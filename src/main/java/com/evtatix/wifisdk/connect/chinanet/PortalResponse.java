/*
 * Parses a portal's XML reply body into fields at construction. While Xml.parse runs,
 * PortalXmlHandler writes the state, message type, URLs, reply text and response code directly
 * into this object. The getters then expose each URL only for the message type it belongs to, and
 * isSuccess judges the reply from messageType and responseCode.
 */
package com.evtatix.wifisdk.connect.chinanet;

import android.util.Xml;

import com.evtatix.wifisdk.common.AppLog;

public class PortalResponse {
    String tag = "ParseChinaNetPortal";

    PortalState state = PortalState.start;
    int messageType = 0;
    // 当前正在解析的元素编号，由 PortalXmlHandler 设置，0 表示未设置
    int currentElement = 0;

    int accessLocation;
    String loginUrl;
    String resultsUrl;
    String replyMessage;
    String accessProcedure;

    int responseCode;

    public PortalResponse(String body) {
        parseXml(body);
    }

    /**
     * Any exception from parsing is logged and swallowed, so the fields keep whatever the handler
     * set before the failure, or their defaults.
     */
    private void parseXml(String body) {
        try {
            PortalXmlHandler xmlHandler = new PortalXmlHandler(this);
            Xml.parse(body, xmlHandler);
        } catch (Exception ex) {
            AppLog.info(tag, "parse" + ex.getLocalizedMessage());
        }
    }

    public String getReplyMessage() {
        return replyMessage;
    }
    public int getMessageType() {
        return messageType;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getLoginUrl() {
        return messageType==100?loginUrl:"";
    }

    public String getResultsUrl() {
        return messageType==100?resultsUrl:"";
    }

    /**
     * The handler stores both LoginURL and LogoffURL in loginUrl, so the message type decides
     * which meaning applies.
     */
    public String getLogoffUrl() {
        return messageType==120?loginUrl:"";
    }
    boolean isSuccess() {
        boolean success = false;
        AppLog.info(tag, "IsSuccess msgType: " + messageType + ",  responseCode:" + responseCode);
        // Type 0, the unset default, fails. Type 120 needs responseCode 50 and type 130 needs 150.
        // Any other type, such as 100, counts as success whatever the code.
        switch (messageType) {
            case 0:
                success = false;
                break;
            case 120:
                success = responseCode == 50;
                break;
            case 130:
                success = responseCode == 150;
                break;
            default:
                success = true;
                break;
        }
        return success;
    }
}
