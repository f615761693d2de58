/*
 * Argument type for logout; the shown implementations never read it.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

public class LogoutRequest {

}
