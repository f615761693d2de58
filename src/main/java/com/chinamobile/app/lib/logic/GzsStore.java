package com.chinamobile.app.lib.logic;

import com.alibaba.fastjson.JSON;
import com.chinamobile.app.lib.data.GV;
import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.util.SettingUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GzsStore {

    /**
     * Returns null, not an empty list, when the stored text cannot be parsed.
     */
    public static ArrayList<GV> getGzs() {
        synchronized (GzsStore.lock) {
            try {
                return (ArrayList<GV>) JSON.parseArray(SettingUtility.getGZS(), GV.class);
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    public static void addGzs(GV gv) {
        synchronized (GzsStore.lock) {
            List<GV> list;
            try {
                list = JSON.parseArray(SettingUtility.getGZS(), GV.class);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure drops whatever was stored before; only the new entry survives.
                list = new ArrayList<GV>();
            }
            // Entries are ordered oldest first, so the removal drops the oldest. With one removal
            // per call the stored list never exceeds 21 entries.
            if (list != null && list.size() > 0) {
                Collections.sort(list, new Comparator<GV>() {
                    private int compareCreateAt(GV lhs, GV rhs) {
                        long left = lhs.createAt.getTime();
                        long right = rhs.createAt.getTime();
                        return left < right ? -1 : (left == right ? 0 : 1);
                    }

                    @Override
                    public final int compare(GV lhs, GV rhs) {
                        return compareCreateAt(lhs, rhs);
                    }
                });
                if (list.size() > 20) {
                    list.remove(0);
                }
            } else {
                list = new ArrayList<GV>();
            }
            list.add(gv);
            SettingUtility.setGZS(JSON.toJSONString(list, true));
        }
    }

    public static void saveGzs(ArrayList<GV> gzsList) {
        synchronized (GzsStore.lock) {
            List<GV> list = new ArrayList<GV>();
            // Replaces the stored list wholesale, unsorted and uncapped. A null argument throws
            // from addAll.
            list.addAll(gzsList);
            SettingUtility.setGZS(JSON.toJSONString(list, true));
        }
    }

    static {
        // Must stay the only assignment to lock. A field initializer placed below would run after
        // this block and reset it.
        GzsStore.lock = new GzsStore();
    }

    private static GzsStore lock;
}
