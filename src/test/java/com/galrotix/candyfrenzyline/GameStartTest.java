/*
 * Checks one start of the game from the manifest. It checks the application class and the current
 * activity, then that the stored app data equals samples/data/appdata.json byte for byte. It also
 * checks the banner gap, the network names of the slots for each ad type, and the task ids in the
 * pool. Last, it stops the server, starts the activity again, and expects slots rebuilt from the
 * data stored by the first run.
 */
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
import app.task.AdSlotManager;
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
        // The key sets pass through TreeSet so that the comparison does not depend on map order.
        assertEquals("[admob, facebook, fine_adboost]", new TreeSet<>(AdSlotManager.interstitialSlots.keySet()).toString());
        assertEquals("[admob, unity]", new TreeSet<>(AdSlotManager.videoSlots.keySet()).toString());
        assertEquals("[admob, fine_adboost]", new TreeSet<>(AdSlotManager.bannerSlots.keySet()).toString());
        assertEquals("[facebook, fine_adboost]", new TreeSet<>(AdSlotManager.nativeSlots.keySet()).toString());
        TreeSet<String> ids = new TreeSet<>();
        for (TaskInfo t : TaskPoolManager.loadNewTasks()) ids.add(t.getId());
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("101", "102")));

        // Next start without an answer from the server: the stored data of the last run is used.
        server.stop();
        // Cleared so that the wait below passes only once the second start has built the slots
        // again.
        AdSlotManager.videoSlots.clear();
        Robolectric.buildActivity(CandyFrenzy_NewSdk.class).setup();
        waitFor(() -> !AdSlotManager.videoSlots.isEmpty());
        // The first run's data is still stored, so a start that gets no answer leaves
        // last_app_data unchanged.
        assertEquals(served, AppContext.storage.getString("last_app_data"));
    }
}
