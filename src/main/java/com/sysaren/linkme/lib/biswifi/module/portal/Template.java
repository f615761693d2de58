/*
 * Holds one top-level key of the template JSON and its string value.
 */
package com.sysaren.linkme.lib.biswifi.module.portal;

public class Template {
    public String key;
    public String value;
}
