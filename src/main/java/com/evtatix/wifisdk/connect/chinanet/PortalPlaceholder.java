package com.evtatix.wifisdk.connect.chinanet;

/**
 * Empty class with no fields or methods.
 */
class PortalPlaceholder {
}
