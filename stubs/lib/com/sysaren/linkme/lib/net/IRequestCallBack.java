// Stand-in for the maker's HTTP library (com.sysaren.linkme.lib.net), which is not in the tree.
package com.sysaren.linkme.lib.net;

/**
 * Receives the outcome of a request: the status and the parsed body (may be null).
 */
public interface IRequestCallBack<T> {

    void onResponse(BaseStatus status, T response);
}
