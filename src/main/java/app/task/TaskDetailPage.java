package app.task;

import org.json.JSONObject;

/**
 * The task detail page the adboost detail module talks to.
 */
public interface TaskDetailPage {
    JSONObject getData();

    void exit();

    void follow();
}
