/*
 * Forwards a TaskListener's success and failure to a TaskRequestCallback, adding the task and
 * branch fixed at construction so the handler knows which request finished.
 */
package app.task;

import java.io.IOException;

public class TaskCallbackAdapter implements TaskListener {

    private TaskInfo task;
    private TaskBranch branch;
    private TaskRequestCallback handler;

    public TaskCallbackAdapter(TaskInfo task, TaskBranch branch, TaskRequestCallback handler) {
        this.task = task;
        this.branch = branch;
        this.handler = handler;
    }

    @Override
    public void onFailure(TaskRequest request, IOException e) {
        handler.onTaskFailed(request,e, task, branch);
    }

    @Override
    public void onSuccess(TaskResponse response) {
        handler.onTaskSuccess(response, task, branch);
    }
}
