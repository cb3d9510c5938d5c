/*
 * Gives every ad test the same starting state: the Robolectric application is registered with
 * AppContext, the AdStrategy and AdConfig singletons are replaced with new instances through
 * reflection, and a local SdkServer serves files from a temporary folder. Constants and
 * AdConstants are pointed at that server before each test, and AdCallbacks.listener records each
 * callback in events as "<verb> <network name>". Tests then call parse to load a config, pick to
 * choose a network, and idle or waitFor to run posted work.
 */
package app.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.galrotix.sdk.AdListener;
import com.galrotix.sdk.ads.model.AdBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import sdkserver.SdkServer;

/** A fresh AdConfig/AdStrategy per test, the server stand-in serving a solid picture, and the ad events seen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class AdTestBase {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    Application app;
    SdkServer server;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUpAds() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Each class needs a no-argument constructor and a static field named instance; replacing
        // the instance stops state from one test reaching the next.
        for (Class<?> c : new Class<?>[]{AdStrategy.class, AdConfig.class}) {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, ctor.newInstance());
        }
        File art = new File(dir.getRoot(), "res/ad/large.png");
        art.getParentFile().mkdirs();
        // An 8×8 image is enough for an ImageView to receive a drawable.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB); // a plain black square
        ImageIO.write(img, "png", art);
        // The server's root is the temporary folder, so ad/large.png under resourceHost's /res
        // path resolves to this file.
        server = new SdkServer(dir.getRoot()).start();
        Constants.host = server.host();
        AdConstants.resourceHost = "http://" + server.host() + "/res";
        // Reset before every test because some tests switch the network off.
        AdConstants.networkAvailable = true;
        AdConstants.adsEnabled = true;
        AdCallbacks.listener = new AdListener() {
            public void onAdLoaded(AdBase ad) { events.add("loaded " + ad.name); }
            public void onAdShow(AdBase ad) { events.add("show " + ad.name); }
            public void onAdLoadSucceeded(AdBase ad) { events.add("completed " + ad.name); }
            public void onAdNoFound(AdBase ad) { events.add("nofill " + ad.name); }
            public void onAdError(AdBase ad, String msg, Exception e) { events.add("error " + ad.name); }
        };
    }

    @After
    public void tearDownAds() {
        // Stops the server so that the next test can start its own.
        server.stop();
    }

    static JSONObject json(String text) throws Exception {
        // Lets tests write JSON with single quotes; an apostrophe inside a value would also turn
        // into a double quote and break parsing.
        return new JSONObject(text.replace('\'', '"'));
    }

    /** Stores {"cfg": {"adtype_ctrl": ctrl, "ad": ad, ...extra}} as the app data and joins it as the app does. */
    void parse(String ctrl, String ad, String extra) throws Exception {
        // extra supplies other top-level cfg keys such as selfads, and the put calls then set
        // adtype_ctrl and ad, overwriting any copies in extra.
        JSONObject cfg = json(extra == null ? "{}" : extra).put("adtype_ctrl", json(ctrl)).put("ad", json(ad));
        AppContext.storage.setString("last_app_data", new JSONObject().put("cfg", cfg).toString());
        // The config is parsed before the slots are built from it, and idle then runs the loads
        // those slots post.
        AdConfig.parseConfig();
        AdSlotManager.init();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 30 ms apart (about 3 seconds), idling the looper each time so
        // that main-thread callbacks from background work can run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle();
        }
        // Fails the test if the condition still does not hold.
        assertTrue(done.getAsBoolean());
    }

    static Activity activity() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static String pick(String type, String page) {
        // A null result means no network could be chosen, and pick then returns null.
        com.galrotix.sdk.ads.model.AdData d = AdStrategy.getInstance().getAdData(type, page, true);
        return d == null ? null : d.name;
    }
}
