/*
 * Sends one task show event through TaskUtils.trackSingleTaskShow and checks the JSON it posts to
 * a local SdkServer. setUp points Constants.host and remoteIpUrl at the server and sets a pid. The
 * test then polls the server's record of posts, parses the body that follows the path, and checks
 * the event fields and the app, net, sys and dev groups.
 */
package app.task;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import sdkserver.SdkServer;

/** A task statistics event reaches the SDK server with RequestParams' four groups. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        // Each test's server gets a new temporary directory as its root.
        File root = Files.createTempDirectory("sdkserver").toFile();
        server = new SdkServer(root).start();
        Constants.host = server.host();
        Constants.remoteIpUrl = "http://" + server.host() + "/ip";
        // The pid feeds both _pid and the _uid hash checked below; tearDown clears it because
        // AdConstants.pid is static.
        AdConstants.pid = "pid-1";
    }

    @After
    public void tearDown() {
        AdConstants.pid = "";
        server.stop();
    }

    @Test
    public void taskShowEventArrivesWithItsParameters() throws Exception {
        TaskOffer offer = new TaskOffer();
        offer.setTasktype("app");
        offer.setTarget_id("com.example.target");
        TaskInfo task = new TaskInfo();
        task.setId("101");
        task.setTaskContentBean(offer);

        // The post may arrive after this call returns, hence the polling below.
        TaskUtils.trackSingleTaskShow(task, "2");

        String posted = null;
        // Polls up to 100 times at 50 ms, about five seconds in all, rescanning every entry on
        // each pass; each entry is the path, a space, then the body.
        for (int i = 0; i < 100 && posted == null; i++) {
            for (String p : server.posted) {
                if (p.startsWith("/stat ")) posted = p;
            }
            if (posted == null) Thread.sleep(50);
        }
        assertNotNull("no event posted", posted);
        JSONObject body = new JSONObject(posted.substring("/stat ".length()));
        JSONObject event = body.getJSONObject("event");
        assertEquals("2", event.getString("enter_type"));
        assertEquals("1", event.getString("bid"));
        assertEquals("4", event.getString("action"));
        assertEquals("101", event.getJSONArray("ids").getString(0));
        assertEquals("com.example.target", event.getString("target_id"));
        assertEquals("1", event.getString("task_type")); // "app"
        assertEquals("pid-1", body.getJSONObject("app").getString("_pid"));
        // _uid is the MD5 of the device id followed by the pid, so it changes when either one
        // changes.
        assertEquals(Md5Util.md5(DeviceInfo.getDeviceId() + "pid-1"), body.getJSONObject("app").getString("_uid"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), body.getJSONObject("app").getString("_app_pkg"));
        assertTrue(body.getJSONObject("net").has("_dev_ip"));
        assertEquals("1", body.getJSONObject("sys").getString("_os_type"));
        assertTrue(body.getJSONObject("dev").has("_model"));
    }
}
