// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): one log line: its key/value contents and time.
package com.aliyun.sls.android.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {

    private final Map<String, String> contents = new LinkedHashMap<>();
    private final int time = (int) (System.currentTimeMillis() / 1000);

    public void PutContent(String key, String value) {
        contents.put(key, value);
    }

    public Map<String, String> GetContent() {
        return contents;
    }

    public int GetTime() {
        return time;
    }
}
