/*
 * Adds to the More page a remembered detail index and entries into the task wall, all working on
 * the "offer" inventory and module.
 */
package app.task;

import android.content.Intent;

import com.galrotix.sdk.adboost.module.OfferModule;
import com.galrotix.sdk.base.utils.jsbridge.JsModule;

import org.json.JSONObject;

/**
 * The SDK's own Offers page, which the adboost "offer" module talks to: like the More page, over
 * the self ads of type "offer", with a detail page for each ad and ways to the task wall.
 */
public class OfferPage extends MorePage {
    private int detail;

    @Override
    protected String kind() {
        return "offer";
    }

    @Override
    protected Class<? extends JsModule> module() {
        return OfferModule.class;
    }

    /** The ad whose detail was opened last. */
    public JSONObject getTaskDetailData() {
        // detail starts at 0, so before any gotoTaskDetail call this gives the first ad. An empty
        // list throws.
        return json(ads.get(detail));
    }

    public void gotoTaskDetail(int index) {
        detail = index;
        startActivity(new Intent(this, TaskDetailPage.class).putExtra("index", index));
    }

    /** The task wall's follow tasks. */
    public void follow() {
        // kind() passes "offer" as the place the wall was opened from.
        TaskManager.getInstance().showTaskList(this, 6, kind());
    }

    /** The task wall, all tasks. */
    public void gotoOffer() {
        TaskManager.getInstance().showTaskList(this, 0, kind());
    }
}
