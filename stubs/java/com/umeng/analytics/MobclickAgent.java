// Stand-in for Umeng analytics: logs each event and keeps the ones sent, newest last.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    public static final List<String> events = new ArrayList<String>();

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        String event = eventId + " " + map + " " + value;
        events.add(event);
        Log.i("MobclickAgent", event);
    }

    /**
     * Only logs here, while Umeng uses onResume and onPause to time the user's sessions.
     */
    public static void onResume(Context context) {
        Log.i("MobclickAgent", "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i("MobclickAgent", "onPause " + context.getClass().getSimpleName());
    }
}
