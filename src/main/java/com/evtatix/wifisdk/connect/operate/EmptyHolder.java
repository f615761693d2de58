/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.evtatix.wifisdk.connect.operate;

class EmptyHolder {
}
