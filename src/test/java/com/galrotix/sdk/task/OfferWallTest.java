package com.galrotix.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galrotix.sdk.task.ui.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The offer wall: its page's bridge calls, the task actions it starts, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    private TaskApp app;

    @Before
    public void start() throws Exception {
        app = new TaskApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void offerWallPageGetsTaskListDetailAndHead() throws Exception {
        com.galrotix.sdk.SDKAgent.showOffer();
        WebActivity wall = TaskApp.open(shadowOf(app.game).getNextStartedActivity());
        String listUrl = shadowOf(wall.getWebView()).getLastLoadedUrl();
        System.out.println("LIST " + listUrl);
        String list = TaskApp.page(wall, "offer/getOfferDatas?");
        System.out.println("DATA " + list);
        System.out.println("HEAD " + TaskApp.page(wall, "offer/getHeadAttribute?"));
    }
}
