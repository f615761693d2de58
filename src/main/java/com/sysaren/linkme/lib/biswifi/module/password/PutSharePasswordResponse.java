/*
 * Reply to a password upload; declares no fields beyond WResponse.
 */
package com.sysaren.linkme.lib.biswifi.module.password;

import com.sysaren.linkme.lib.biswifi.module.http.WResponse;

class PutSharePasswordResponse extends WResponse {
}
