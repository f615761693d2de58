/*
 * Turns tracking events from the connection flow into JSON payloads and records them as actions
 * through the tracking library. Each event method first builds a JSON string in the connect, check
 * or composite shape, each carrying the account's user and session ids. It then picks a module
 * code and a stage code, and dispatchModule routes that pair to a DataRecordType action passed to
 * sendRecord. In stage codes the tens digit names the phase and the units digit is 0 for start, 1
 * for success and 2 for failure. If building the JSON throws, the builder returns null and the
 * event is not recorded.
 */
package com.sysaren.linkme.lib.biswifi.tool.track;

import com.sysaren.linkme.lib.biswifi.conn.WCompositeConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnError;
import com.sysaren.linkme.lib.biswifi.conn.WConnEvent;
import com.sysaren.linkme.lib.biswifi.conn.WConnType;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.account.AccountManager;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;
import com.sysaren.linkme.lib.tracking.ILibTrackingContract;
import com.sysaren.linkme.lib.tracking.entity.DataRecordType;

import java.util.List;

import org.json.JSONObject;

public class TrackReporter implements ITrack {
    /**
     * Returns the composite's serialType, or an empty string when the detail or its extra is
     * missing, so a missing type routes to the smart-connect module rather than luck.
     */
    private String serialTypeOf(WCompositeConnDetail detail) {
        return (detail != null && detail.extra != null) ? nullToEmpty(detail.extra.serialType) : "";
    }

    /**
     * Builds the single-connect payload from the account, the item, the connection detail and the
     * optional extra. An exception from JSONObject.put, or a null item or detail, ends in the
     * outer catch and a null return, which eventConnect treats as record nothing.
     */
    private String buildConnectJson(WItem item, WConnDetail detail) {
        String result = null;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("openid", nullToEmpty(AccountManager.getInstance().getUserId()));
            jsonData.put("jsessionId", nullToEmpty(AccountManager.getInstance().getSessionId()));
            jsonData.put("landing", AccountManager.getInstance().isLoggedIn() ? "y" : "n");

            jsonData.put("appid", nullToEmpty(item.appId));
            jsonData.put("ssid", nullToEmpty(item.ssid));
            jsonData.put("bssid", nullToEmpty(item.bssid));
            jsonData.put("signal", item.level);
            // luck is y only for TestShared items, and the same type also gates the password
            // counters below.
            jsonData.put("luck", item.wifiType == WifiType.TestShared ? "y" : "n");
            jsonData.put("source", item.source);
            jsonData.put("apkey", item.shKey);
            jsonData.put("shopuserid", item.shopUserId);
            jsonData.put("shopid", item.shopId);
            jsonData.put("apnum", item.shopApNum);
            jsonData.put("extraInfo", nullToEmpty(item.gbdExtra));

            jsonData.put("single_id", nullToEmpty(detail.id));
            jsonData.put("connector", WConnType.getDescription(detail.type));
            jsonData.put("time", detail.time);
            jsonData.put("duration", detail.duration);
            // The outcome comes from the error code alone: ERROR_OK gives suc and any other code
            // gives fail, while error carries the code's description in both cases.
            jsonData.put("result", detail.error == WConnError.ERROR_OK ? "suc" : "fail");
            jsonData.put("error", WConnError.getDescription(detail.error));

            if (detail.extra != null) {
                jsonData.put("groupId", nullToEmpty(detail.extra.group));
                jsonData.put("rnd_id", nullToEmpty(detail.extra.serial));
                jsonData.put("code", detail.extra.code);
                jsonData.put("msg", nullToEmpty(detail.extra.message));

                // Needs at least two entries in extraString; with fewer entries, or for other wifi
                // types, the password keys are left out entirely.
                if (item.wifiType == WifiType.TestShared && detail.extra.extraString != null && detail.extra.extraString.length >= 2) {
                    int password;
                    int passwords;
                    try {
                        // The zero defaults remain when parsing fails, and the two parses run in
                        // order, so a bad second entry keeps the first value: ["3","x"] records
                        // password 3 and passwords 0, while ["x","3"] records both as 0.
                        password = 0;
                        passwords = 0;
                        try {
                            password = Integer.valueOf(detail.extra.extraString[0]);
                            passwords = Integer.valueOf(detail.extra.extraString[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        jsonData.put("password", password);
                        jsonData.put("passwords", passwords);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning null discards the whole payload, so a put failure on the
                        // counters drops the event rather than sending it without them.
                        return null;
                    }
                }

                try {
                    // Decision fields are added only for Shared or ShangHu items whose
                    // extra.serial is non-empty.
                    if ((item.wifiType == WifiType.Shared || item.wifiType == WifiType.ShangHu) && detail.extra.serial != null && detail.extra.serial.length() > 0) {
                        jsonData.put("decisionTag", item.lastDecisionTag);
                        jsonData.put("decisionValue", item.lastDecisionValue);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                // Without extra, the keys are still written with empty or zero values, so every
                // connect payload carries the same group, serial, code and message keys.
                jsonData.put("groupId", "");
                jsonData.put("rnd_id", "");
                jsonData.put("code", 0);
                jsonData.put("msg", "");
            }

            result = jsonData.toString();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Builds the payload for the check-before-composite events from the account ids, the serial
     * rnd, and the code and message; the start and success events pass 0 and an empty message.
     */
    private String buildCheckJson(String rnd, String type, int code, String msg) {
        String result = null;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("openid", nullToEmpty(AccountManager.getInstance().getUserId()));
            jsonData.put("jsessionId", nullToEmpty(AccountManager.getInstance().getSessionId()));
            jsonData.put("rnd_id", nullToEmpty(rnd));
            jsonData.put("code", code);
            jsonData.put("msg", nullToEmpty(msg));
            result = jsonData.toString();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the payload for composite connect events, taking result from the success flag rather
     * than from detail. A null detail throws on the first field read, and the catch turns that
     * into a null return.
     */
    private String buildCompositeJson(List<WItem> wItemList, WCompositeConnDetail detail, boolean success) {
        String result = null;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("openid", nullToEmpty(AccountManager.getInstance().getUserId()));
            jsonData.put("jsessionId", nullToEmpty(AccountManager.getInstance().getSessionId()));
            jsonData.put("size", detail.size);
            jsonData.put("current", detail.current);
            jsonData.put("time", detail.time);
            jsonData.put("duration", detail.duration);
            jsonData.put("result", success ? "suc" : "fail");
            // Uses the same fallback as the connect payload and also writes empty rnd_type,
            // rnd_mode and rnd_decision, so the key set does not depend on extra.
            if (detail.extra != null) {
                jsonData.put("groupId", nullToEmpty(detail.extra.group));
                jsonData.put("rnd_id", nullToEmpty(detail.extra.serial));
                jsonData.put("rnd_type", nullToEmpty(detail.extra.serialType));
                jsonData.put("rnd_mode", nullToEmpty(detail.extra.serialMode));
                jsonData.put("rnd_decision", nullToEmpty(detail.extra.serialDecision));
                jsonData.put("code", detail.extra.code);
                jsonData.put("msg", nullToEmpty(detail.extra.message));
            } else {
                jsonData.put("groupId", "");
                jsonData.put("rnd_id", "");
                jsonData.put("rnd_type", "");
                jsonData.put("rnd_mode", "");
                jsonData.put("rnd_decision", "");
                jsonData.put("code", 0);
                jsonData.put("msg", "");
            }
            result = jsonData.toString();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 1000: single connect, 2000: check list, 3000: smart connect, 4000: lucks connect
    private void dispatchModule(int module, int stage, String data) {
        // Module codes with no branch here are ignored without a record, so a new module needs its
        // own branch.
        if (module == 1000) {
            dispatchConnectStage(stage, data);
        } else if (module == 2000) {
            reportCheckList(stage, data);
        } else if (module == 3000) {
            reportSmartConnect(stage, data);
        } else if (module == 4000) {
            reportLucksConnect(stage, data);
        }
    }

    /**
     * For card, portal, password, check-net and logon-try, and for the overall connect (stages 1
     * and 2), success and failure map to the same FINISH action, and only the payload's result
     * field tells them apart. Link, logon and verity-net have separate success and fail actions.
     * Stages with no branch are dropped.
     */
    private void dispatchConnectStage(int stage, String data) {
        if (stage == 0) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_START, data);
        } else if (stage == 1) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_FINISH, data);
        } else if (stage == 2) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_FINISH, data);
        } else if (stage == 10) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_CARD_START, data);
        } else if (stage == 11) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_CARD_FINISH, data);
        } else if (stage == 12) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_CARD_FINISH, data);
        } else if (stage == 20) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_PORTAL_START, data);
        } else if (stage == 21) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_PORTAL_FINISH, data);
        } else if (stage == 22) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_PORTAL_FINISH, data);
        } else if (stage == 30) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_PASSWORD_START, data);
        } else if (stage == 31) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_PASSWORD_FINISH, data);
        } else if (stage == 32) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_PASSWORD_FINISH, data);
        } else if (stage == 40) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LINK_START, data);
        } else if (stage == 41) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LINK_SUCCESS, data);
        } else if (stage == 42) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LINK_FAIL, data);
        } else if (stage == 50) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LOGON_START, data);
        } else if (stage == 51) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LOGON_SUCCESS, data);
        } else if (stage == 52) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LOGON_FAIL, data);
        } else if (stage == 60) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_CHECK_NET_START, data);
        } else if (stage == 61) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_CHECK_NET_FINISH, data);
        } else if (stage == 62) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_CHECK_NET_FINISH, data);
        } else if (stage == 70) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_VERITY_NET_START, data);
        } else if (stage == 71) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_VERITY_NET_SUCCESS, data);
        } else if (stage == 72) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_VERITY_NET_FAIL, data);
        } else if (stage == 80) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LOGON_TRY_START, data);
        } else if (stage == 81) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LOGON_TRY_FINISH, data);
        } else if (stage == 82) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_PROCESS_LOGON_TRY_FINISH, data);
        }
    }

    /**
     * Logs only the action and process ids, then hands the action and the full payload to the
     * tracking library's single instance.
     */
    private static void sendRecord(DataRecordType.Actions actionId, String data) {
        // the payload carries the session id, so it is not written to the log
        WLogger.debug("PATrack", "track{actionId:" + actionId.getActionId() + ", processId:" + actionId.getProcessId() + "}");
        ILibTrackingContract.Factory.getSingleInstance().getDataRecord().recordAction(actionId, data);
    }

    /**
     * Only stage 0 is recorded, and eventListUpdateAfterCheck always passes 0.
     */
    private void reportCheckList(int stage, String data) {
        if (stage == 0) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_CHECK_LIST, data);
        }
    }

    /**
     * Stages 0, 1 and 2 come from the check-before-connect events and return without recording, so
     * only the composite stages 10 to 12 reach the tracking library.
     */
    private void reportSmartConnect(int stage, String data) {
        if (stage == 0 || stage == 1 || stage == 2) {
            return;
        }
        if (stage == 10) {
            sendRecord(DataRecordType.Actions.WIFI_SMART_CONNECT_PROCESS_START, data);
        } else if (stage == 11) {
            sendRecord(DataRecordType.Actions.WIFI_SMART_CONNECT_PROCESS_FINISH, data);
        } else if (stage == 12) {
            sendRecord(DataRecordType.Actions.WIFI_SMART_CONNECT_PROCESS_FINISH, data);
        }
    }

    /**
     * Follows the same stage rules as reportSmartConnect but records under the luck actions.
     */
    private void reportLucksConnect(int stage, String data) {
        if (stage == 0 || stage == 1 || stage == 2) {
            return;
        }
        if (stage == 10) {
            sendRecord(DataRecordType.Actions.WIFI_LUCKS_CONNECT_PROCESS_START, data);
        } else if (stage == 11) {
            sendRecord(DataRecordType.Actions.WIFI_LUCKS_CONNECT_PROCESS_FINISH, data);
        } else if (stage == 12) {
            sendRecord(DataRecordType.Actions.WIFI_LUCKS_CONNECT_PROCESS_FINISH, data);
        }
    }

    /**
     * Builds the payload first and records nothing if it is null. Otherwise the event picks the
     * phase, and for a finish event detail.error picks success (ERROR_OK, units digit 1) or
     * failure (units digit 2); for example, PORTAL_FINISH with any other error becomes stage 22.
     * Events without a branch here are not recorded.
     */
    @Override
    public void eventConnect(WItem item, WConnDetail detail) {
        String data = buildConnectJson(item, detail);
        if (data != null) {
            if (detail.event == WConnEvent.ConnectEvent.CONNECT_START) {
                dispatchModule(1000, 0, data);
            } else if (detail.event == WConnEvent.ConnectEvent.CARD_START) {
                dispatchModule(1000, 10, data);
            } else if (detail.event == WConnEvent.ConnectEvent.CARD_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 11, data);
                } else {
                    dispatchModule(1000, 12, data);
                }
            } else if (detail.event == WConnEvent.ConnectEvent.PORTAL_START) {
                dispatchModule(1000, 20, data);
            } else if (detail.event == WConnEvent.ConnectEvent.PORTAL_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 21, data);
                } else {
                    dispatchModule(1000, 22, data);
                }
            } else if (detail.event == WConnEvent.ConnectEvent.PASSWORD_START) {
                dispatchModule(1000, 30, data);
            } else if (detail.event == WConnEvent.ConnectEvent.PASSWORD_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 31, data);
                } else {
                    dispatchModule(1000, 32, data);
                }
            } else if (detail.event == WConnEvent.ConnectEvent.WIFI_CONNECT_START) {
                dispatchModule(1000, 40, data);
            } else if (detail.event == WConnEvent.ConnectEvent.WIFI_CONNECT_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 41, data);
                } else {
                    dispatchModule(1000, 42, data);
                }
            } else if (detail.event == WConnEvent.ConnectEvent.LOGON_START) {
                dispatchModule(1000, 50, data);
            } else if (detail.event == WConnEvent.ConnectEvent.LOGON_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 51, data);
                } else {
                    dispatchModule(1000, 52, data);
                }
            } else if (detail.event == WConnEvent.ConnectEvent.CHECK_NET_START) {
                dispatchModule(1000, 60, data);
            } else if (detail.event == WConnEvent.ConnectEvent.CHECK_NET_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 61, data);
                } else {
                    dispatchModule(1000, 62, data);
                }
            } else if (detail.event == WConnEvent.ConnectEvent.VERITY_NET_START) {
                dispatchModule(1000, 70, data);
            } else if (detail.event == WConnEvent.ConnectEvent.VERITY_NET_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 71, data);
                } else {
                    dispatchModule(1000, 72, data);
                }
            } else if (detail.event == WConnEvent.ConnectEvent.LOGON_TRY_START) {
                dispatchModule(1000, 80, data);
            } else if (detail.event == WConnEvent.ConnectEvent.LOGON_TRY_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 81, data);
                } else {
                    dispatchModule(1000, 82, data);
                }
            } else if (detail.event == WConnEvent.ConnectEvent.CONNECT_FINISH) {
                if (detail.error == WConnError.ERROR_OK) {
                    dispatchModule(1000, 1, data);
                } else {
                    dispatchModule(1000, 2, data);
                }
            }
        }
    }

    /**
     * Null payloads are dropped; any other string, empty included, is recorded unchanged.
     */
    @Override
    public void eventListAfterScanSuccess(String data) {
        if (data != null) {
            sendRecord(DataRecordType.Actions.WIFI_LIST_SCAN_SUCCESS, data);
        }
    }

    @Override
    public void eventListCountAfterCheckSuccess(String data) {
        if (data != null) {
            sendRecord(DataRecordType.Actions.WIFI_LIST_COUNT_CHECK_SUCCESS, data);
        }
    }

    /**
     * Has no null check of its own, so a null reaching here is passed to the record call;
     * TrackDispatcher filters null and empty text before calling it.
     */
    @Override
    public void eventListUpdateAfterCheck(String data) {
        dispatchModule(2000, 0, data);
    }

    @Override
    public void eventTrackNet(String data) {
        if (data != null) {
            sendRecord(DataRecordType.Actions.WIFI_CONNECT_TRACK_NET, data);
        }
    }

    @Override
    public void eventTransportCellular(String data) {
        if (data != null) {
            sendRecord(DataRecordType.Actions.NETWORK_TRANSPORT_CELLULAR, data);
        }
    }

    /**
     * type only chooses the module: exactly luck routes to 4000, and anything else, null included,
     * routes to 3000. Stage 0 is then dropped by both report methods, so this event produces no
     * record.
     */
    @Override
    public void eventCheckBeforeCompositeConnectStart(String rnd, String type, String serialMode) {
        String data = buildCheckJson(rnd, type, 0, "");
        if (data != null) {
            if ("luck".equals(type)) {
                dispatchModule(4000, 0, data);
            } else {
                dispatchModule(3000, 0, data);
            }
        }
    }

    /**
     * Builds the same payload as the start event, with code 0 and an empty message, and stage 1 is
     * likewise dropped by both report methods.
     */
    @Override
    public void eventCheckBeforeCompositeConnectSuccess(String rnd, String type, String serialMode) {
        String data = buildCheckJson(rnd, type, 0, "");
        if (data != null) {
            if ("luck".equals(type)) {
                dispatchModule(4000, 1, data);
            } else {
                dispatchModule(3000, 1, data);
            }
        }
    }

    /**
     * Unlike start and success, the failure payload carries the caller's code and message, but
     * stage 2 is still dropped by the report methods.
     */
    @Override
    public void eventCheckBeforeCompositeConnectFail(String rnd, String type, String serialMode, int code, String message) {
        String data = buildCheckJson(rnd, type, code, message);
        if (data != null) {
            if ("luck".equals(type)) {
                dispatchModule(4000, 2, data);
            } else {
                dispatchModule(3000, 2, data);
            }
        }
    }

    /**
     * Routing uses the detail's serialType rather than a parameter, and the payload is built with
     * success true, so its result reads suc.
     */
    @Override
    public void eventCompositeConnectStart(List<WItem> wItemList, WCompositeConnDetail detail) {
        String data = buildCompositeJson(wItemList, detail, true);
        if (data != null) {
            if ("luck".equals(serialTypeOf(detail))) {
                dispatchModule(4000, 10, data);
            } else {
                dispatchModule(3000, 10, data);
            }
        }
    }

    /**
     * Recorded as stage 11, which both report methods map to the same FINISH action as failure's
     * stage 12; the payload's result field tells them apart.
     */
    @Override
    public void eventCompositeConnectSuccess(List<WItem> wItemList, WCompositeConnDetail detail, WItem item, WConnDetail connDetail) {
        String data = buildCompositeJson(wItemList, detail, true);
        if (data != null) {
            if ("luck".equals(serialTypeOf(detail))) {
                dispatchModule(4000, 11, data);
            } else {
                dispatchModule(3000, 11, data);
            }
        }
    }

    /**
     * Building with success false gives result fail, which is the only payload difference from the
     * success event for the same detail.
     */
    @Override
    public void eventCompositeConnectFail(List<WItem> wItemList, WCompositeConnDetail detail) {
        String data = buildCompositeJson(wItemList, detail, false);
        if (data != null) {
            if ("luck".equals(serialTypeOf(detail))) {
                dispatchModule(4000, 12, data);
            } else {
                dispatchModule(3000, 12, data);
            }
        }
    }
}
