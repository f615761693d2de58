package com.sysaren.linkme.lib.biswifi.module.detectnet;

/**
 * NetInfo resets this to UnKnown together with the other states.
 */
public enum NetDither {
    UnKnown,
    None,
    Little,
    Some,
    Many
}
