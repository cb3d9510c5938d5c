/*
 * Downloads a task branch's template zip and installs it. downTemplate asks TaskTemplateManager
 * for the url and hands HttpClient a TaskCallbackAdapter that routes the result back to
 * onTaskSuccess or onTaskFailed. On success the bytes are saved as a zip and unzipped, the zip is
 * deleted, and the branch is marked downloaded. For the default task the new template info is then
 * backed up and the task pool rebuilt. Every failure is only logged.
 */
package app.task;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the page template zip of a task branch from the SDK's server, then saves and unzips it
 * through TaskTemplateManager. After the default template (task id "1000000") the template info
 * is recorded and the task pool rebuilt.
 */
public class TaskDownManager implements TaskRequestCallback {
    private static final String tag = "TaskDownManager";
    private static TaskDownManager instance;

    private TaskDownManager() {
    }

    /**
     * Lazily created on first use; synchronized so two threads cannot each create one.
     */
    public static synchronized TaskDownManager getInstance() {
        if (instance == null) instance = new TaskDownManager();
        return instance;
    }

    public void downTemplate(TaskInfo task, TaskBranch branch) {
        try {
            String url = TaskTemplateManager.getInstance().getTemplateUrl(branch);
            AdLog.d(tag + " down template:" + url + " taskId:" + task.getId());
            // The adapter carries task and branch, because the response alone does not say which
            // branch it belongs to.
            HttpClient.getInstance().download(url, new TaskCallbackAdapter(task, branch, this));
        } catch (Exception e) {
            AdLog.e(tag + " downTemplate error:" + e.getMessage());
        }
    }

    @Override
    public void onTaskSuccess(TaskResponse response, TaskInfo task, TaskBranch branch) {
        try {
            TemplateData data = new TemplateData();
            data.content = response.getBytes();
            TaskTemplateManager manager = TaskTemplateManager.getInstance();
            File zip = manager.saveZipTemplate(data, branch);
            // A failed save or unzip returns early, so the branch is not marked downloaded.
            if (zip == null || !manager.unzipTemplate(zip)) {
                AdLog.e(tag + " template not saved:" + branch.getDetail_templet());
                return;
            }
            // The zip is deleted only after a successful unzip.
            manager.deleteZipTemplate(branch);
            manager.markBranchTemplateDownloaded(task, branch);
            if (task.isDefaultTask()) {
                // Without this the template info stays "new", checkTemplateUpdate keeps asking for
                // the download and the pool is never built.
                manager.backupNewTemplateInfo();
                TaskPoolManager.initTaskData();
            }
        } catch (Exception e) {
            AdLog.e(tag + " onTaskSuccess error:" + e.getMessage());
        }
    }

    @Override
    public void onTaskFailed(TaskRequest request, IOException e, TaskInfo task, TaskBranch branch) {
        // request may be null, and then only an empty url is logged.
        AdLog.e(tag + " down template failed:" + (request != null ? request.getUrl() : "") + " " + e);
    }

    /**
     * Nothing reads a result for the images of a newly parsed task, so there is nothing to do.
     */
    public void removeTemplate(String url) {
    }

    public void removeTemplates(String urls) {
    }
}
