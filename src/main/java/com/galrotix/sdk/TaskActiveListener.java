/*
 * Receives the coins granted when a task reward is paid, along with a context.
 */
package com.galrotix.sdk;

import android.content.Context;

/**
 * 任务奖励回调
 */
public interface TaskActiveListener {
	void onReward(Context context, int coins);
}
