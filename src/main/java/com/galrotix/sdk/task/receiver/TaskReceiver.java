/*
 * Forwards every received broadcast, with its context and intent, to the ReceiverDispatcher
 * singleton.
 */
package com.galrotix.sdk.task.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.task.ReceiverDispatcher;

public class TaskReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ReceiverDispatcher.getInstance().dispatch(context, intent);
	}

}
