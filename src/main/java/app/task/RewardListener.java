/*
 * Callback that receives a context, a reward type and a reward count.
 */
package app.task;

import android.content.Context;

public interface RewardListener {

    void onReward(Context context, String rewardType, int rewardCount);
}
