/*
 * Grades of network quality, from Lost to Fine, plus Unknown.
 */
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public enum NetQuality {
    Unknown,
    Lost,
    Bad,
    Low,
    Busy,
    Normal,
    Good,
    Fine
}
