// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the log lines of one post, with topic and source, in the service's JSON form.
package com.aliyun.sls.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogGroup {

    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }

    /** {"__topic__":..., "__source__":..., "__logs__":[{"__time__":..., key: value, ...}]}; null values are left out. */
    public String LogGroupToJsonString() {
        try {
            JSONObject group = new JSONObject();
            group.put("__topic__", topic);
            group.put("__source__", source);
            JSONArray items = new JSONArray();
            for (Log log : logs) {
                JSONObject item = new JSONObject();
                item.put("__time__", log.GetTime());
                for (Map.Entry<String, String> entry : log.GetContent().entrySet()) {
                    if (entry.getValue() != null) {
                        item.put(entry.getKey(), entry.getValue());
                    }
                }
                items.put(item);
            }
            group.put("__logs__", items);
            return group.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
