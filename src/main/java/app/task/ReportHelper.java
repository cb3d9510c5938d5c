/*
 * Builds the report body on the caller's thread, then posts it from a new thread for each call.
 * Failures are only logged and never retried.
 */
package app.task;

import org.json.JSONObject;

/**
 * Sends a self ad's show or click to the SDK's server ("/adreport"), off the main thread.
 */
public class ReportHelper {
    public static final String showEvent = "show";
    public static final String clickEvent = "click";

    public static void report(String type, String res, String event, String page, String pkgname) {
        try {
            final JSONObject body = new JSONObject();
            // JSONObject.put removes a key whose value is null, so a null page or res is left out
            // of the body.
            body.put("type", type);
            body.put("res", res);
            body.put("event", event);
            body.put("page", page);
            body.put("pkgname", pkgname);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpClient.getInstance().post("http://" + Constants.host + "/adreport", body.toString(), "application/json");
                    } catch (Exception e) {
                        AdLog.error("ad report error", e);
                    }
                }
            }).start();
        } catch (Exception e) {
            // Catches the JSONException that put can throw.
            AdLog.error(e);
        }
    }
}
