/*
 * Package-private bag of input strings for a connection, including password and identity.
 */
package com.sysaren.linkme.lib.biswifi.conn;

class WConnInput {
    String serial;
    String serialType;
    String serialMode;

    String serialDecision;
    String group;
    String password;
    String identity;
}
