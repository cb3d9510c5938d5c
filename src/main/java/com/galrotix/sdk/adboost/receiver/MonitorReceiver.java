/*
 * Keeps no state: each broadcast goes with its context straight to AdMonitor.handle, so all
 * behavior depends on that call.
 */
package com.galrotix.sdk.adboost.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.task.AdMonitor;

public final class MonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AdMonitor.handle(context, intent);
	}
}
