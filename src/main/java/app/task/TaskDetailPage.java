/*
 * Activity for the detail page of one ad of the offer list. onCreate loads the page named
 * "detail", and onResume registers DetailModule through MorePage on every resume. The page then
 * reads getData and calls exit and follow. getData picks the ad from the "offer" list at the
 * intent's "index" extra, which defaults to 0.
 */
package app.task;

import android.app.Activity;
import android.os.Bundle;

import com.galrotix.sdk.adboost.module.DetailModule;

import org.json.JSONObject;

/**
 * The detail of one ad of the Offers page (its index in the intent), which the adboost detail
 * module talks to; the page is assets/detail.html.
 */
public class TaskDetailPage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MorePage.load(this, "detail");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so coming back to the page registers the
        // module again.
        MorePage.register(DetailModule.class);
    }

    public JSONObject getData() {
        // With no "index" extra the first offer ad is used.
        return MorePage.json(AdManager.getAdList("offer").get(getIntent().getIntExtra("index", 0)));
    }

    public void exit() {
        finish();
    }

    /** As on the Offers page: the task wall's follow tasks. */
    public void follow() {
        // 6 and "offer" are passed to showTaskList as they stand.
        TaskManager.getInstance().showTaskList(this, 6, "offer");
    }
}
