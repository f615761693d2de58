/*
 * Stand-in for the maker's tracking library, which is not in the tree: the actions the library
 * records, each with the process it belongs to.
 */
package com.sysaren.linkme.lib.tracking.entity;

public class DataRecordType {

    public enum Actions {
        NETWORK_TRANSPORT_CELLULAR("network"),
        WIFI_CONNECT_CHECK_LIST("wifi_connect_check"),
        WIFI_CONNECT_PROCESS_CARD_FINISH("wifi_connect"),
        WIFI_CONNECT_PROCESS_CARD_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_CHECK_NET_FINISH("wifi_connect"),
        WIFI_CONNECT_PROCESS_CHECK_NET_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_FINISH("wifi_connect"),
        WIFI_CONNECT_PROCESS_LINK_FAIL("wifi_connect"),
        WIFI_CONNECT_PROCESS_LINK_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_LINK_SUCCESS("wifi_connect"),
        WIFI_CONNECT_PROCESS_LOGON_FAIL("wifi_connect"),
        WIFI_CONNECT_PROCESS_LOGON_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_LOGON_SUCCESS("wifi_connect"),
        WIFI_CONNECT_PROCESS_LOGON_TRY_FINISH("wifi_connect"),
        WIFI_CONNECT_PROCESS_LOGON_TRY_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_PASSWORD_FINISH("wifi_connect"),
        WIFI_CONNECT_PROCESS_PASSWORD_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_PORTAL_FINISH("wifi_connect"),
        WIFI_CONNECT_PROCESS_PORTAL_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_VERITY_NET_FAIL("wifi_connect"),
        WIFI_CONNECT_PROCESS_VERITY_NET_START("wifi_connect"),
        WIFI_CONNECT_PROCESS_VERITY_NET_SUCCESS("wifi_connect"),
        WIFI_CONNECT_TRACK_NET("wifi_connect_check"),
        WIFI_LIST_COUNT_CHECK_SUCCESS("wifi_list"),
        WIFI_LIST_SCAN_SUCCESS("wifi_list"),
        WIFI_LUCKS_CONNECT_PROCESS_FINISH("wifi_luck_connect"),
        WIFI_LUCKS_CONNECT_PROCESS_START("wifi_luck_connect"),
        WIFI_SMART_CONNECT_PROCESS_FINISH("wifi_smart_connect"),
        WIFI_SMART_CONNECT_PROCESS_START("wifi_smart_connect");

        private final String processId;

        Actions(String processId) {
            this.processId = processId;
        }

        public String getActionId() {
            return name().toLowerCase();
        }

        public String getProcessId() {
            return processId;
        }
    }
}
