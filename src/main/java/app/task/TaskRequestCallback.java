/*
 * Receives the outcome of a task request, together with the task and branch it concerned.
 */
package app.task;

import java.io.IOException;

public interface TaskRequestCallback {
    void onTaskSuccess(TaskResponse response, TaskInfo task, TaskBranch branch);

    void onTaskFailed(TaskRequest request, IOException e, TaskInfo task, TaskBranch branch);
}
