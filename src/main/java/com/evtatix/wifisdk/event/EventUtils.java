package com.evtatix.wifisdk.event;

import android.content.Context;

import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.DeviceIdentity;
import com.evtatix.wifisdk.common.JsonUtils;
import com.evtatix.wifisdk.entity.PublicInfo;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.util.List;
import java.util.Map;

/**
 * 事件上报工具类
 */
public class EventUtils {
    private static String tag = "EventUtils";

    /**
     * 保存事件
     * (properties holds String or Object values; token and sdkPartnerKey are added to it)
     */
    public static int saveEvent(Context context, String eventKey,
                                Map properties) {
        int userId;
        String token = WiFiinPreferences.getPreferenceString(context, "STRING_TOKEN");

        String sdkPartnerKey = WiFiinPreferences
                .getPreferenceString(context, "sdkpartnerkey");

        // 用户唯一标识 默认初始值为0
        userId = WiFiinPreferences.getPreferenceInt(context, "KEY_USERID", 0);

        properties.put("token", token);
        properties.put("sdkPartnerKey", sdkPartnerKey);

        PublicInfo publicInfo = new PublicInfo();
        publicInfo.setProject("WIFISDK");
        publicInfo.setProject_version("2.7.20");
        publicInfo.setOs("ANDROID");
        // distinct_id is "0" until a user id has been stored.
        publicInfo.setDistinct_id(String.valueOf(userId));
        publicInfo.setEvent(eventKey);
        String time = DeviceIdentity.getTime();
        // time and timestamp always carry the same value.
        publicInfo.setTime(time);
        publicInfo.setTimestamp(time);
        publicInfo.setType("track");

        String sPublicInfo = JsonUtils.toJson(publicInfo);
        String sDesc = JsonUtils.toJson(properties);
        EventDbManager.getInstance(context).insertEvent(sPublicInfo, sDesc);
        return 1;
    }

    /**
     * 上报事件
     *
     * @param strFeedData json
     */
    private static EventServerData uploadEvents(String strFeedData) {
        NetConnection netConnection;
        String netRet;
        netConnection = new NetConnection();
        netRet = netConnection.postJson("https://events.sdkvendor.example/v4/analysis/event.do?gzip", strFeedData);
        AppLog.debug(tag, "uploadEvent2 返回来的数据 ：" + netRet);

        // uploadBatch treats a null result as a failed upload.
        return JsonUtils.fromJson(netRet, EventServerData.class);
    }

    /**
     * 上报服务器
     */
    public synchronized static void uploadPendingEvents(Context context) {

        EventDbManager db = EventDbManager.getInstance(context);

        boolean flag = true;
        // Each pass reads up to 100 rows. Rows are deleted after success, so the next pass sees
        // new ones. The loop ends on an empty batch or any failure, and unsent rows stay for a
        // later call.
        while (flag) {
            // 获取100条数据
            List<PublicInfo> myPublicInfos = db.queryEvents(100);
            flag = uploadBatch(db, myPublicInfos);
        }
    }

    private static boolean uploadBatch(EventDbManager db, List<PublicInfo> list) {
        //如果有需要上传的事件
        if (list != null && list.size() > 0) {
            // The local row id is left out of the upload. It only serves as the delete key.
            String need = JsonUtils.toJsonExcluding(list, new String[]{"id"});
            AppLog.info(tag, "需要上报的事件数量：" + list.size());
            EventServerData eventServerData = uploadEvents(need);
            // Only status 1 counts as success. Anything else keeps the rows in the database.
            if (eventServerData != null && eventServerData.getStatus() == 1) {
                //上传成功从数据库中删除记录
                db.deleteEvents(list);
                return true;
            }
        }
        return false;
    }
}
