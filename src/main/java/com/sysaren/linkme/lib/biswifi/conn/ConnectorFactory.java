package com.sysaren.linkme.lib.biswifi.conn;

import android.content.Context;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

/**
 * Makes the connector for an item's Wi-Fi type; null when the type has none.
 */
class ConnectorFactory {

    static IConnector createConnector(Context context, WItem item, WConnInput input, IConnCallback callback) {
        if (item == null || item.wifiType == null) {
            return null;
        }
        switch (item.wifiType) {
            case Cmcc:
                return new MobileConnector(context, item, input, callback);
            case ChinaNet:
                return new TelecomConnector(context, item, input, callback);
            case ChuLian:
                return new ChuLianConnector(context, item, input, callback);
            case FengChuan:
                return new FengChuanConnector(context, item, input, callback);
            case Universal:
                return new UniversalConnector(context, item, input, callback);
            case ShangHu:
                return new ShopConnector(context, item, input, callback);
            case Shared:
            case TestShared:
                return new ShareConnector(context, item, input, callback);
            case UnKnown:
                return new LocalConnector(context, item, input, callback);
            default:
                return null;
        }
    }
}
