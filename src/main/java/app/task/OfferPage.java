package app.task;

import org.json.JSONObject;

/**
 * The offer page the adboost "offer" module talks to.
 */
public interface OfferPage {
    JSONObject getData();

    JSONObject getTaskDetailData();

    void gotoMarket(int index);

    void gotoTaskDetail(int index);

    void exit();

    void follow();

    void gotoOffer();
}
