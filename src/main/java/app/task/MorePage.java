package app.task;

import org.json.JSONObject;

/**
 * The "more" page the adboost "more" module talks to.
 */
public interface MorePage {
    JSONObject getData();

    void gotoMarket(int index);

    void exit();
}
