/*
 * Variant of ShareConnector that reports the Shop connector type, never reports password errors
 * and skips net verification, while reusing all of its parent's join paths unchanged.
 */
package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

class ShopConnector extends ShareConnector {

    public ShopConnector(Context context, WItem item, WConnInput input,
                          IConnCallback callback) {
        super(context, item, input, callback);
        this.tag = "ShopConnector";
    }

    @Override
    protected int getType() {
        return WConnType.Shop;
    }

    @Override
    protected boolean shouldReportPasswordError() {

        return false;
    }

    @Override
    protected boolean shouldVerifyNet() {
        return false;
    }
}
