package com.evtatix.wifisdk.sdk;

/**
 * When the SDK failed to load, WifiinSDK calls onConnectError directly on the caller's thread. It
 * passes 2049, "sdk 加载失败" and ssid "未知".
 */
public interface IWifiinWifiCallback {
    /**
     * 连接成功后调用该函数
     * 
     * @param ssid
     *            连接wifi的ssid
     */
    public void onConnectSuccess(String ssid);

    /**
     * 连接过程中的进度
     * 
     * @param stateCode
     *            状态码
     * @param message
     *            返回信息
     */
    public void onConnectProgress(int stateCode, String message);

    /**
     * 连接失败后调用该函数
     * 
     * @param errno
     *            错误码
     * @param msg
     *            错误信息
     * @param ssid
     *            连接wifi的ssid
     */
    public void onConnectError(int errno, String msg, String ssid);

    /** 已经断开连接 */
    public void onDisconnectSuccess();

    /**
     * 断开连接失败
     * 
     * @param msg
     *            错误信息
     */
    public void onDisconnectError(String msg);

    /**
     * 发现可连接的Wifi
     */
    public void wifiFound();

    /** 丢失可连接的Wifi */
    public void wifiLose();

    /**
     * 更新时间
     * 
     * @param remainTime
     *            剩余时间
     */
    public void onUpdateTime(long remainTime);

    /**
     * 心跳连接状态
     * 
     * @param isConn
     *            连接状态
     */
    public void heartbeat(int isConn);
}
