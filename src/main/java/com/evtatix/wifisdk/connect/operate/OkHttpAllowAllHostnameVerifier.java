package com.evtatix.wifisdk.connect.operate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
* 信任所有的HOST
* */
class OkHttpAllowAllHostnameVerifier implements HostnameVerifier {
 OkHttpAllowAllHostnameVerifier() { }
 public boolean verify(String hostname, SSLSession session) {
     return true;
 }
}
