// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the cache of log groups that failed to post, kept in memory here; nothing is cached before setupDB.
package com.aliyun.sls.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SLSDatabaseManager {

    private static final SLSDatabaseManager INSTANCE = new SLSDatabaseManager();

    private List<LogEntity> records;

    private SLSDatabaseManager() {
    }

    public static SLSDatabaseManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setupDB(Context context) {
        if (records == null) {
            records = new ArrayList<>();
        }
    }

    synchronized void insertRecordIntoDB(String jsonString) {
        if (records == null) {
            SLSLog.loge("setupDB was not called: log not cached");
            return;
        }
        records.add(new LogEntity(jsonString));
    }

    /** The cached log groups, oldest first. */
    public synchronized List<LogEntity> queryRecordFromDB() {
        return records == null ? new ArrayList<LogEntity>() : new ArrayList<>(records);
    }

    /** Drops a cached log group; the caller does this once it has been posted. */
    public synchronized void deleteRecordFromDB(LogEntity entity) {
        if (records != null) {
            records.remove(entity);
        }
    }
}
