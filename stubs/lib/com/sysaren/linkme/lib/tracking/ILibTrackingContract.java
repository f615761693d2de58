/*
 * Stand-in for the maker's tracking library, which is not in the tree: each record is logged.
 */
package com.sysaren.linkme.lib.tracking;

import android.util.Log;

import com.sysaren.linkme.lib.tracking.entity.DataRecordType;

public interface ILibTrackingContract {

    IDataRecord getDataRecord();

    interface IDataRecord {
        void recordAction(DataRecordType.Actions action, String data);
    }

    class Factory {
        private static final ILibTrackingContract INSTANCE = new ILibTrackingContract() {
            private final IDataRecord record = new IDataRecord() {
                @Override
                public void recordAction(DataRecordType.Actions action, String data) {
                    Log.i("Tracking", action.getProcessId() + "/" + action.getActionId() + " " + data);
                }
            };

            @Override
            public IDataRecord getDataRecord() {
                return record;
            }
        };

        public static ILibTrackingContract getSingleInstance() {
            return INSTANCE;
        }
    }
}
