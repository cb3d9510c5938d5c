package app.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * What the SDK's own ad screens share: the broadcast "<package>.<kind>.<event>:<tag>", which the
 * screen's receiver turns into listener calls, and a dialog that reports displayed and dismissed.
 */
class SelfAdScreen {

    static void send(Context context, String kind, String event, String tag) {
        Intent intent = new Intent(context.getPackageName() + "." + kind + "." + event + ":" + tag);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    static void show(Dialog dialog, final AdInterface ad, final Context context, final String kind, final String tag) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                ad.trackImpression();
                send(context, kind, "displayed", tag);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                send(context, kind, "dismissed", tag);
            }
        });
        dialog.show();
    }
}
