package com.chinamobile.app.lib.logic;

import com.alibaba.fastjson.JSON;
import com.chinamobile.app.lib.data.EV;
import com.chinamobile.app.lib.inter.Constants;
import com.chinamobile.app.lib.util.SettingUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ErrorStore {

    /**
     * Returns null, not an empty list, when the stored text cannot be parsed.
     */
    public static ArrayList<EV> getErrors() {
        synchronized (ErrorStore.lock) {
            try {
                return (ArrayList<EV>) JSON.parseArray(SettingUtility.getErrors(), EV.class);
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    public static void addError(EV ve) {
        synchronized (ErrorStore.lock) {
            List<EV> list;
            try {
                list = JSON.parseArray(SettingUtility.getErrors(), EV.class);
            } catch (Exception e) {
                e.printStackTrace();
                // On a parse failure the old stored text is dropped and replaced by a list holding
                // only the new entry.
                list = new ArrayList<EV>();
            }
            // Sorting oldest first by createAt makes the removal below drop the oldest entry. Only
            // one entry is removed per call, so the stored list holds at most 21: with 21 stored,
            // one is removed and one added, giving 21 again.
            if (list != null && list.size() > 0) {
                Collections.sort(list, new Comparator<EV>() {
                    private int compareCreateAt(EV lhs, EV rhs) {
                        long left = lhs.createAt.getTime();
                        long right = rhs.createAt.getTime();
                        return left < right ? -1 : (left == right ? 0 : 1);
                    }

                    @Override
                    public final int compare(EV lhs, EV rhs) {
                        return compareCreateAt(lhs, rhs);
                    }
                });
                if (list.size() > 20) {
                    list.remove(0);
                }
            } else {
                list = new ArrayList<EV>();
            }
            list.add(ve);
            SettingUtility.setErrors(JSON.toJSONString(list, true));
        }
    }

    public static void saveErrors(ArrayList<EV> errors) {
        synchronized (ErrorStore.lock) {
            List<EV> list = new ArrayList<EV>();
            // Overwrites the stored list with exactly these entries, with no sorting and no size
            // cap. A null argument throws from addAll.
            list.addAll(errors);
            SettingUtility.setErrors(JSON.toJSONString(list, true));
        }
    }

    static {
        // The lock is assigned in this static block. Giving the field below an initializer would
        // overwrite it, because static initializers run in textual order.
        ErrorStore.lock = new ErrorStore();
    }

    private static ErrorStore lock;
}
