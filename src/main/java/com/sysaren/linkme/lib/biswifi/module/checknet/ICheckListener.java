/*
 * Callback that receives one CheckCode value when a check finishes.
 */
package com.sysaren.linkme.lib.biswifi.module.checknet;

public interface ICheckListener {
    //返回结果：CODE_**
    void onResult(int code);
}
