/*
 * Lifecycle shared by the connectors: init, start with a connect timeout in milliseconds, pause,
 * stop, destroy.
 */
package com.sysaren.linkme.lib.biswifi.conn;

public interface IConnector {
    /**
     * 初始化
     */
    void init();

    /**
     * 启动
     */
    void start(int connectTimeoutMs);

    /**
     * 暂停
     */
    void pause();

    /**
     * 停止
     */
    void stop();

    /**
     * 销毁
     */
    void destroy();
}
