/*
 * Checks that AppContext exposes one SdkStore object under the names storage, cache, store and
 * prefs, and that every put and get style the task code uses on it agrees. Each test starts from
 * AppContext.init over the Robolectric application. Calling init again plays the role of an app
 * restart, after which values must come back from what was persisted rather than from the old
 * object.
 */
package app.task;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The one store behind AppContext.storage/cache/store/prefs. */
@RunWith(RobolectricTestRunner.class)
public class CoreStoreTest {

    /**
     * Runs before every test, so each one sees a store built fresh by init.
     */
    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    /**
     * A second init builds a new store object over the same persisted data, which is how these
     * tests model a process restart.
     */
    private static void restart() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void oneStoreUnderEveryNameAndOperation() {
        // These are assertSame checks, not assertEquals: the aliases must be one object, or a
        // write through one name would be missed by a read through another.
        assertSame(AppContext.storage, AppContext.cache);
        assertSame(AppContext.storage, AppContext.store);
        assertSame(AppContext.storage, AppContext.prefs);
        assertSame(AppContext.handler, AppContext.mainHandler);

        // TaskManager writes "headAttribute" with putValue; OfferModule reads it with cache.get.
        Map<String, String> head = new HashMap<>();
        head.put("headTitle", "T");
        AppContext.storage.putValue("headAttribute", head);
        // Within one store, an object value comes back as the same instance, not a copy.
        assertSame(head, AppContext.cache.get("headAttribute"));

        // TaskPoolManager saveObject / TaskCache get on "currentTask": the live list until the next write.
        List<TaskInfo> tasks = new ArrayList<>();
        AppContext.storage.saveObject("currentTask", tasks);
        // Both get and getValue return the list last written, so changes made to it before the
        // next write are seen by every reader.
        assertSame(tasks, AppContext.storage.get("currentTask"));
        assertSame(tasks, AppContext.storage.getValue("currentTask"));

        // TaskTemplateManager writes template info with prefs.put and reads it with getString.
        AppContext.prefs.put("newTemplateName", (Object) "taskpage");
        assertEquals("taskpage", AppContext.prefs.getString("newTemplateName"));
        // The stored name flows into getTemplateUrl: with newTemplateName set to taskpage, the URL
        // ends in /taskpage/offer.htm.
        assertTrue(AppUtils.getTemplateUrl(null, false).endsWith("/taskpage/offer.htm"));
    }

    @Test
    public void valuesSurviveARestart() {
        AppContext.store.setString("last_app_data", "{\"cfg\":{}}");
        TaskControl control = new TaskControl();
        control.setTaskMaxCount(7);
        AppContext.storage.put("taskControl", control);
        AppContext.storage.putBoolean("startTaskFlag", true);
        AppContext.storage.putInt("currentDate", 20240131);
        // Kept so the next check can prove the restart gave a new object, which means the reads
        // below come from persisted data.
        SdkStore before = AppContext.storage;

        restart();

        assertNotSame(before, AppContext.storage);
        assertEquals("{\"cfg\":{}}", AppContext.storage.getString("last_app_data"));
        // A custom object also survives: it comes back as a TaskControl with its max count of 7.
        assertEquals(7, ((TaskControl) AppContext.storage.get("taskControl")).getTaskMaxCount());
        assertTrue(AppContext.storage.getBoolean("startTaskFlag"));
        // putInt then getLong widens (SharedPreferences would throw here).
        assertEquals(20240131L, AppContext.storage.getLong("currentDate"));
    }

    @Test
    public void missingKeysNullValuesAndTheEmptyKey() {
        // Missing keys give typed defaults: the empty string, 0 or false, or the caller's default
        // where one is passed.
        assertEquals("", AppContext.storage.getString("oldTemplateName"));
        assertEquals("", AppContext.prefs.getString("_pid", ""));
        assertEquals("d", AppContext.prefs.getString("nothing", "d"));
        assertEquals(0L, AppContext.storage.getLong("nothing"));
        assertFalse(AppContext.storage.getBoolean("nothing"));
        assertTrue(AppContext.storage.getBooleanOrDefault("nothing", true));

        // The pending task lives under the "" key; setBannerLastShowTask(null) stores null.
        TaskInfo pending = new TaskInfo();
        pending.setId("p1");
        // The empty string works as an ordinary key and must not collide with any other key.
        AppContext.storage.saveObject("", pending);
        AppContext.storage.saveObject("bannerLastShowTask", pending);
        AppContext.storage.saveObject("bannerLastShowTask", null);
        assertSame(pending, AppContext.storage.getObject(""));

        restart();

        assertEquals("p1", ((TaskInfo) AppContext.storage.getObject("")).getId());
        // The null written over bannerLastShowTask persists: getObject gives null and getString
        // gives the empty-string default.
        assertNull(AppContext.storage.getObject("bannerLastShowTask"));
        assertEquals("", AppContext.storage.getString("bannerLastShowTask"));
    }
}
