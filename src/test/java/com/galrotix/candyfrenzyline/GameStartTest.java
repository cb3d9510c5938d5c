package com.galrotix.candyfrenzyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

import app.task.AdConfig;
import app.task.AdManager2;
import app.task.AppContext;
import app.task.TaskInfo;
import app.task.TaskPoolManager;

/** The app starts from the manifest, fetches the app data and builds the ad slots and the task pool from it. */
public class GameStartTest extends GameTestBase {

    @Test
    public void startFetchesAppDataAndBuildsAdSlotsAndTaskPool() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertSame(game, AppContext.currentActivity);
        String served = new String(Files.readAllBytes(Paths.get("samples/data/appdata.json")), "UTF-8");
        assertEquals(served, AppContext.storage.getString("last_app_data"));

        assertEquals(30, AdConfig.getInstance().getAdGap("banner"));
        assertEquals("[admob, facebook, fine_adboost]", new TreeSet<>(AdManager2.interstitialSlots.keySet()).toString());
        assertEquals("[admob, unity]", new TreeSet<>(AdManager2.videoSlots.keySet()).toString());
        assertEquals("[admob, fine_adboost]", new TreeSet<>(AdManager2.bannerSlots.keySet()).toString());
        assertEquals("[facebook, fine_adboost]", new TreeSet<>(AdManager2.nativeSlots.keySet()).toString());
        TreeSet<String> ids = new TreeSet<>();
        for (TaskInfo t : TaskPoolManager.loadNewTasks()) ids.add(t.getId());
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("101", "102")));

        // Next start without an answer from the server: the stored data of the last run is used.
        server.stop();
        AdManager2.videoSlots.clear();
        Robolectric.buildActivity(CandyFrenzy_NewSdk.class).setup();
        waitFor(() -> !AdManager2.videoSlots.isEmpty());
        assertEquals(served, AppContext.storage.getString("last_app_data"));
    }
}
