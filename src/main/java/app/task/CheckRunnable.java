/*
 * Runs TaskCheckService.runChecks over and over on the service's check thread.
 */
package app.task;

import com.galrotix.sdk.task.service.TaskCheckService;

/**
 * Body of TaskCheckService's check thread: one pass after another while it is the service's thread.
 */
public class CheckRunnable implements Runnable {
    final TaskCheckService service;

    public CheckRunnable(TaskCheckService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The loop ends only when TaskCheckService.serviceThread stops pointing at this thread,
        // and it tests that only between passes, so a pass already running finishes first.
        while (TaskCheckService.serviceThread == Thread.currentThread()) {
            TaskCheckService.runChecks(service);
        }
    }
}
