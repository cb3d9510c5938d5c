/*
 * Builds each event's JSON on the caller's thread, then queues the send on a single daemon worker.
 * Events therefore leave in call order and the caller never waits on the network. The worker adds
 * copies of the request parameter maps as they are at send time, not at call time.
 */
package com.galrotix.sdk.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.task.AdLog;
import app.task.Constants;
import app.task.HttpClient;
import app.task.RequestParams;

/**
 * Sends statistics events to the SDK's server. Each event is POSTed as JSON to
 * "http://" + Constants.host + "/stat" on one background thread, with RequestParams' four
 * parameter groups: {"event":{...}, "app":{...}, "net":{...}, "sys":{...}, "dev":{...}}.
 * A failed send is logged and dropped.
 */
public class DataAgent {
    /**
     * One daemon thread serializes the sends and does not keep the process alive.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DataAgent");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * One task event: entry type, business code, action code, the task ids, and the target id and
     * task type (both may be null).
     */
    public static void trackTaskEvent(String enterType, String bid, String action, String[] ids,
                                      String targetId, String taskType) {
        // Built before queuing, so the time field records when the event was tracked, not when it
        // was sent.
        final JSONObject event = new JSONObject();
        try {
            event.put("enter_type", nonNull(enterType));
            event.put("bid", nonNull(bid));
            event.put("action", nonNull(action));
            JSONArray idArray = new JSONArray();
            if (ids != null) {
                // Null ids become empty strings, so the array keeps the same length as ids; a null
                // ids array gives [].
                for (String id : ids) idArray.put(nonNull(id));
            }
            event.put("ids", idArray);
            event.put("target_id", nonNull(targetId));
            event.put("task_type", nonNull(taskType));
            event.put("time", System.currentTimeMillis());
        } catch (Exception e) {
            AdLog.error("DataAgent event", e);
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                send(event);
            }
        });
    }

    private static void send(JSONObject event) {
        try {
            JSONObject body = new JSONObject();
            body.put("event", event);
            // The JSONObject(Map) constructor turns each copied map into a nested object.
            body.put("app", new JSONObject(copy(RequestParams.getAppParams())));
            body.put("net", new JSONObject(copy(RequestParams.getNetParams())));
            body.put("sys", new JSONObject(copy(RequestParams.getSystemParams())));
            body.put("dev", new JSONObject(copy(RequestParams.getDeviceParams())));
            HttpClient.getInstance().post("http://" + Constants.host + "/stat", body.toString(), null);
            AdLog.debug("DataAgent sent " + event);
        } catch (Exception e) {
            AdLog.info("DataAgent send failed: " + e.getMessage());
        }
    }

    // The parameter maps are shared and refilled by later calls, so a copy is sent.
    private static Map<String, String> copy(Map<String, String> params) {
        return new java.util.HashMap<String, String>(params);
    }

    /**
     * Null and "" are treated alike, so these fields never hold JSON null; for example,
     * nonNull(null) gives "".
     */
    private static String nonNull(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }
}
