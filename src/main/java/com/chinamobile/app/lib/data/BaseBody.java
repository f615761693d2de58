package com.chinamobile.app.lib.data;

/**
 * BaseBody (对象体)
 * <p>Description: 对象体</p>
 */
public class BaseBody {
}
