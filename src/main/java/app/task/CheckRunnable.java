package app.task;

import com.galrotix.sdk.task.service.TaskCheckService;

/**
 * Body of TaskCheckService's check thread.
 */
public class CheckRunnable implements Runnable {
    final TaskCheckService service;

    public CheckRunnable(TaskCheckService service) {
        this.service = service;
    }

    @Override
    public void run() {
        TaskCheckService.runChecks(service);
    }
}
