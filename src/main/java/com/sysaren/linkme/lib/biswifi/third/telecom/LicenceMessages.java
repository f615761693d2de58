/*
 * Turns a licence status code into a short English message, returning "unknown" for any code
 * outside the four listed.
 */
package com.sysaren.linkme.lib.biswifi.third.telecom;

/**
 * 中国电信WIFI licence code
 */
public class LicenceMessages {
  public static String licenceMessage(int code) {
    return (0 == code) ? "licence success"
        : (-1 == code) ? "licence fail"
        : (54 == code) ? "licence invalid"
        : (55 == code) ? "licence expired"
        : "unknown";
  }
}
