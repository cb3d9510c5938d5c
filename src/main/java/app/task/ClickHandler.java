/*
 * Sends the user to a self ad's store page, trying the market: scheme first and the web store page
 * second.
 */
package app.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrotix.sdk.adboost.model.SelfAdData;

/**
 * Opens the promoted app's store page.
 */
public class ClickHandler {
    public static void handle(Context context, SelfAdData data, String type) {
        // A null context or null data does nothing and logs nothing.
        if (context == null || data == null) {
            return;
        }
        AdLog.logAd(AdConstants.SDK_TAG, type, null, "open market==>" + data.pkgname);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + data.pkgname));
        // Needed because the context may not be an Activity, and starting an activity from any
        // other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // no store app: the web page instead
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + data.pkgname));
            context.startActivity(intent);
        }
    }
}
