/*
 * Static helpers that grant rewards for completed tasks, remind the user about them and close the
 * task web screen. callbackRewards works out the reward count and closes zero-reward tasks at
 * once. Otherwise it posts to AppContext.handler, where a verification gate, the listener
 * callback, task closing and tracking run in that order. showRewardsMsg drains completed tasks
 * from TaskPoolManager, removing each one before posting its dialog. rewardsCompleteTaskByApp
 * completes again any pending provider task that is not yet rewarded, and finishWebActivity ends a
 * WebActivity only when no cached tasks of its ad type remain.
 */
package com.galrotix.sdk.task.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.galrotix.sdk.TaskActiveListener;
import com.galrotix.sdk.task.TaskAgent;

import java.util.List;

import app.task.AdLog;
import app.task.Constants;
import app.task.AppContext;
import app.task.RewardListener;
import app.task.TaskBranch;
import app.task.TaskDialogClickListener;
import app.task.TaskInfo;
import app.task.TaskManager;
import app.task.TaskOffer;
import app.task.TaskPoolManager;
import app.task.TaskProviderManager;
import app.task.TaskUtils;
import app.task.TaskCache;

public class TaskShowMsg{
    /**
     * Prefix for every log line written by this class.
     */
    static String TAG = "TaskShowMsg";

    /**
     * check rewards
     */
    public static void callbackRewards(final Context context , final TaskInfo taskContentBean){
        // Any exception, including one from a null taskContentBean on the next call, is caught and
        // printed, so the caller never sees a failure.
        try{
            AdLog.debug(TAG + " start rewards");
            final TaskBranch curTaskBranch = taskContentBean.getCurTaskBranch();
            int count = getRewardsCount(taskContentBean,curTaskBranch);
            // For example, a task with no branch gets count 0 and is closed without a reward and
            // without a tracking call.
            if(count <= 0){
                AdLog.debug(TAG + "  rewards is <=0 , don't rewards");
                closeCompleteTask(taskContentBean);
            }else{
                startRewardsTask(context,taskContentBean,curTaskBranch,count);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * check status and give rewards on the main thread
     */
    private static void startRewardsTask(final Context context, final TaskInfo taskContentBean, final TaskBranch curTaskBranch, final int count) {
        try{
            // The checks run when the runnable executes, not at call time. The outer catch only
            // covers posting, and inside run only NullPointerException is caught.
            AppContext.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!updateVerificationTask(context, taskContentBean, curTaskBranch)) {
                            AdLog.debug(TAG + " not update Verification task, don't rewards");
                        } else {
                            RewardListener rewardsListener = TaskAgent.rewardsListener;
                            TaskActiveListener taskActiveListener = TaskAgent.taskActiveListener;
                            // One listener is enough. When both are missing the task is left open
                            // rather than closed, so a later call can still reward it.
                            if (rewardsListener == null && taskActiveListener == null) {
                                AdLog.debug(TAG + " rewardsListener is null, don't rewards");
                            } else {
                                String rewards_name = curTaskBranch.getRewards_name();
                                AdLog.debug(TAG + " rewards user : " + count + " " + rewards_name + " ，taskId:" + taskContentBean.getId());
                                // rewardsListener takes precedence and also receives the branch's
                                // reward name; taskActiveListener gets only the count.
                                if (rewardsListener != null) {
                                    rewardsListener.onReward(context, rewards_name, count);
                                } else if (taskActiveListener != null) {
                                    taskActiveListener.onReward(context, count);
                                }
                                // Closing and tracking happen only after a listener has been
                                // called.
                                closeCompleteTask(taskContentBean);
                                TaskUtils.trackRewards(taskContentBean);
                            }
                        }
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * get rewards count, doubled during a holiday sale in market time
     */
    private static int getRewardsCount(TaskInfo taskContentBean,TaskBranch curTaskBranch) {
        // Example: a count of 10 becomes 20 when both the holiday sale and market time hold, stays
        // 10 if either is false, and is 0 when the branch is null.
        int count = 0;
        if (curTaskBranch != null) {
            count = curTaskBranch.getRewards_count();
            if (taskContentBean != null && taskContentBean.isHolidaySale() && curTaskBranch.isMarketTime(taskContentBean)) {
                count = count * 2;
            }
        }
        return count;
    }

    /**
     * returns whether the task may be rewarded; tasks verified by app are checked through the provider
     */
    static boolean updateVerificationTask(Context context,TaskInfo taskContentBean, TaskBranch curTaskBranch){
        // If any argument is null the method returns true, so the task counts as verified.
        if (context != null && taskContentBean != null && curTaskBranch != null){
            // Only branches verified by app go through the provider; every other branch passes at
            // once.
            if (curTaskBranch.isVerificationByApp()) {
                TaskOffer taskInfoBean = taskContentBean.getTaskContentBean();
                if (taskInfoBean != null) {
                    String packageName = AppContext.context.getPackageName();
                    String target_id = taskInfoBean.getTarget_id();
                    // The target must be non-empty and differ from this app's own package, taken
                    // from AppContext.context rather than the parameter; otherwise the result is
                    // false and no reward is given.
                    if (!TextUtils.isEmpty(target_id) && !target_id.equals(packageName)) {
                        return startRewardsByApp(context,taskContentBean);
                    }
                }
                return  false;
            }
        }
        return  true;
    }

    /**
     * mark the task closed and store it
     */
    static void closeCompleteTask(TaskInfo taskContentBean){
        if (taskContentBean != null){
            // The close time in milliseconds is set before the state, and both are then saved
            // through TaskPoolManager.
            taskContentBean.setTaskCloseTime(System.currentTimeMillis());
            taskContentBean.setTaskState(TaskInfo.TaskState.CLOSE);
            TaskPoolManager.updateTaskState(taskContentBean);
        }
    }

    /**
     * mark the task rewarded through the provider and return its rewarded state
     */
    private static boolean startRewardsByApp(Context context, TaskInfo taskContentBean) {
        try {
            // The rewarded flag is written and then read back, so the result depends on what the
            // provider reports after the write. A NullPointerException makes the result false.
            TaskProviderManager.getInstance().updateRewardsState(context,taskContentBean.getId(),true);
            return TaskProviderManager.getInstance().isRewarded(context,taskContentBean.getId());
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts one reminder dialog for each completed task whose reward is positive, taking each task
     * out of the complete pool as it goes.
     */
    public static void showRewardsMsg(final Activity context){
        try {
            // Does nothing at all when Constants.enabled is false.
            if (Constants.enabled) {
                if (TaskAgent.rewardsListener == null && TaskAgent.taskActiveListener == null) {
                    AdLog.debug(TAG + " showRewardsMsg rewardsListener is null");
                } else {
                    // A single-task WebActivity skips the reminders, and its completed tasks stay
                    // in the pool for a later call.
                    if (context != null && (context instanceof WebActivity)) {
                        WebActivity webActivity = (WebActivity) context;
                        boolean isSingleTask = webActivity.isSingleTask;
                        if (isSingleTask) {
                            AdLog.debug(TAG + " is action dialog task not show rewards msg");
                            return;
                        }
                    }
                    List<TaskInfo> taskInfoList = TaskPoolManager.loadCompleteTasks();
                    if (taskInfoList != null && taskInfoList.size() > 0) {
                        for (TaskInfo task : taskInfoList) {
                            if (task != null) {
                                final String taskID = task.getId();
                                TaskBranch taskBranch = task.getCurTaskBranch();
                                // The count is worked out the same way as in getRewardsCount. For
                                // example, a branch worth 3 coins during holiday-sale market time
                                // gives the message " 6 coins".
                                int rewards = taskBranch == null ? 0 : taskBranch.getRewards_count();
                                if (rewards > 0) {
                                    boolean holidaySale = task.isHolidaySale();
                                    // The && stops early, so isMarketTime is checked only during a
                                    // holiday sale.
                                    boolean marketTime = holidaySale && taskBranch.isMarketTime(task);
                                    if (holidaySale && marketTime) {
                                        rewards = rewards * 2;
                                    }
                                    String rewards_name = taskBranch.getRewards_name();
                                    final String msg = " " + rewards + " " + rewards_name;
                                    // The task is removed before the dialog is posted. If the
                                    // activity is already finishing when the runnable runs, that
                                    // reminder is lost rather than repeated.
                                    TaskPoolManager.removeCompleteTask(taskID);

                                    AppContext.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Checked again inside the runnable because the
                                                // activity may finish between the post and the run.
                                                if (context != null && !context.isFinishing()) {
                                                    //show rewards msg dialog
                                                    TaskRewardsMsgDialog dialog = new TaskRewardsMsgDialog(context, 0, msg, new TaskDialogClickListener() {
                                                        @Override
                                                        public void onClick(Dialog dialog, TaskInfo info, boolean isStartTask) {
                                                            AdLog.debug(TAG + " remind rewards:" + msg + " taskId:" + taskID);
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    // The dismiss listener only logs while the activity
                                                    // is still alive.
                                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            if (context != null && !context.isFinishing()) {
                                                                AdLog.debug(TAG + " dialog onDismiss");
                                                            }
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // A task with no branch or a non-positive reward gets no
                                    // reminder; later tasks in the list still do.
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * complete the pending tasks that the provider has not rewarded yet
     */
    public static void rewardsCompleteTaskByApp(Context context) {
        if (context == null){
            AdLog.debug(TAG + " rewardsCompleteTaskByApp context is null");
            return;
        }
        // Pending tasks come from the provider; a null list means nothing is done.
        List<TaskInfo> taskInfos = TaskProviderManager.getInstance().queryPendingTasks(context);
        if (taskInfos != null){
            for (TaskInfo info : taskInfos) {
                // Tasks the provider already marks as rewarded are skipped; each remaining one
                // goes to TaskManager.completeTask.
                if (info != null && !TaskProviderManager.getInstance().isRewarded(context, info.getId())){
                    TaskManager.getInstance().completeTask(context,info);
                }
            }
        }
    }

    /**
     * finish web activity
     */
    public static void finishWebActivity(Activity context){
        try {
            // For a null activity or any other Activity type, instanceof is false and nothing
            // happens.
            if (context instanceof WebActivity) {
                WebActivity webActivity = (WebActivity) context;
                String adType = webActivity.adType;
                // Counts the cached tasks whose type matches the activity's adType.
                int count = TaskCache.getInstance().countTasksByType(adType);
                //tasks of this type remain, keep the activity
                if (count > 0){
                    return;
                }
                webActivity.finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An instance method, unlike the rest of this class, so it needs a TaskShowMsg object.
     */
    public void showMsg(final Context context , final String msg){
        try {
            AppContext.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The toast is shown only when the runnable runs on a thread named "main"; on
                    // any other thread the message is silently dropped.
                    if(Thread.currentThread().getName().equals("main")){
                        Toast toast = Toast.makeText(context,msg,Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        AdLog.debug(TAG + " show rewards msg dialog");
                    }
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
