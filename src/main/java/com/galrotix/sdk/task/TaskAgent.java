/*
 * Keeps the two listeners as static fields shared by the task code, and reports whether
 * TaskManager holds task data under the "sdk_native" key.
 */
package com.galrotix.sdk.task;

import com.galrotix.sdk.TaskActiveListener;

import app.task.RewardListener;
import app.task.TaskManager;

/**
 * Holds the game's reward listeners for the offer wall.
 */
public class TaskAgent {
    public static RewardListener rewardsListener;
    public static TaskActiveListener taskActiveListener;

    public static boolean hasNativeTaskData() {
        return TaskManager.getInstance().hasTaskData("sdk_native");
    }
}
