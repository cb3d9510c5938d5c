/*
 * Runs each ad format end to end under Robolectric: a config is stored and parsed through
 * AdTestBase.parse, a network is chosen with pick, and the chosen slot is shown on a fresh
 * activity. Shown ads are checked through their view text, of the form "<network> <type> ad <unit
 * id>", and through the events list filled by the base listener. The main looper is idled after
 * each show because ads appear through posted work, and the banner test advances the looper clock
 * instead of sleeping. Some tests change global state such as AdStrategy.showCount or
 * AdConstants.networkAvailable, and rely on the base class resetting it before the next test.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotix.sdk.R;
import com.galrotix.sdk.SDKAgent;
import com.galrotix.sdk.adboost.AdError;
import com.galrotix.sdk.ads.view.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** One test per ad job, each from a parsed config on the stand-in's ads. */
public class AdJobsTest extends AdTestBase {
    /**
     * One self-promoted ad usable as banner, native and interstitial; its iconurl and image point
     * at ad/large.png, the PNG that AdTestBase writes, so its pictures load from the local
     * SdkServer.
     */
    static final String SELF_ADS = "{'selfads':[{'adtype':'banner,native,interstitial','title':'Candy Quest','sdesc':'Match three',"
            + "'pkgname':'com.example.quest','icon':'quest','iconurl':'ad/large.png','images':{'l':['ad/large.png']}}]}";

    @Test
    public void bannerLoadsShowsAndRefreshesAtTheConfiguredGap() throws Exception {
        // A 40-second banner gap and a banner ad_weight of '1:0', so only the platform network is
        // used; the ids map gives that network the unit 'ban-1'.
        parse("{'ad_gap':'banner:40','ad_weight':[{'adtype':'banner','weight':'1:0'}]}", "{'id':{'banner':{'admob':'default:ban-1'}},'strategy':{'banner':{'base':[{'weight':'admob:1'}]}}}", null);
        Activity act = activity();
        AdView banner = new AdView(act, Gravity.BOTTOM);
        ((FrameLayout) act.findViewById(android.R.id.content)).addView(banner);
        AdView.setShowing(banner, true);
        // The refresh task is posted on the banner's own refresh handler, and idle runs its first
        // load.
        AdView.getRefreshHandler(banner).post(new BannerRefreshTask(banner));
        idle();
        View first = banner.getChildAt(0);
        assertEquals("admob banner ad ban-1", ((TextView) first).getText().toString());
        assertTrue(events.contains("show admob"));
        // The gap of 40 from ad_gap is held in milliseconds.
        assertEquals(40000, AdView.getRefreshInterval(banner));
        // At 39 seconds the same child view is still in place, and at 40 a new one has replaced
        // it, so a refresh waits the full gap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertTrue(banner.getChildAt(0) == first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(first, banner.getChildAt(0));
    }

    @Test
    public void interstitialIsChosenByPriceAndShown() throws Exception {
        // With ad_strategy_ctrl 1, layers decide: the network priced 2.5 beats the one at 1.5 even
        // though the weights favour the latter 9 to 1, and the unit shown is the layer unit 'a1',
        // not the default 'a0'.
        parse("{'ad_strategy_ctrl':1}", "{'id':{'interstitial':{'admob':'default:a0','facebook':'default:f0'}},"
                + "'layerid':{'interstitial':{'admob':[{'priority':1,'layer':'layer1:a1','price':{'layer1':'default:2.5'}}],"
                + "'facebook':[{'priority':1,'layer':'layer1:f1','price':{'layer1':'default:1.5'}}]}},"
                + "'strategy':{'interstitial':{'layer':[{'layer1':{'weight':'admob:1,facebook:9'}}]}}}", null);
        String name = pick("interstitial", "main");
        assertEquals("admob", name);
        // show returns true when the show is accepted; the dialog exists only after idle.
        assertTrue(AdSlotManager.interstitialSlots.get(name).show(activity()));
        idle();
        assertEquals("admob interstitial ad a1", dialogText());
        assertTrue(events.contains("show admob"));
    }

    @Test
    public void nativeIsChosenByOrderAndShownInPlace() throws Exception {
        parse("{}", "{'id':{'native':{'admob':'default:n-a','facebook':'default:n-f'}},"
                + "'strategy':{'native':{'base':[{'order':'facebook,admob','weight':'admob:1,facebook:1'}]}}}", null);
        // The first two picks follow the configured order, so the network listed first comes
        // first; each main-page pick advances the order by one.
        assertEquals("facebook", pick("native", "main"));
        String name = pick("native", "main");
        assertEquals("admob", name);
        Activity act = activity();
        // The fourth size argument, 20, becomes the added view's top margin.
        assertTrue(AdSlotManager.nativeSlots.get(name).show(act, 300, 200, 10, 20));
        ViewGroup content = act.findViewById(android.R.id.content);
        TextView shown = (TextView) content.getChildAt(0);
        assertEquals("admob native ad n-a", shown.getText().toString());
        assertEquals(20, ((FrameLayout.LayoutParams) shown.getLayoutParams()).topMargin);
        assertTrue(events.contains("show admob"));
        AdSlotManager.nativeSlots.get(name).hide();
        // hide removes the view from the content frame, leaving it empty.
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void videoIsChosenByWeightShownAndCompleted() throws Exception {
        // A weight of 0 excludes the first network, so the weighted pick always lands on the other
        // one.
        parse("{}", "{'id':{'video':{'admob':'default:v-a','unity':'default:v-u'}},"
                + "'strategy':{'video':{'base':[{'weight':'admob:0,unity:5'}]}}}", null);
        String name = pick("video", "main");
        assertEquals("unity", name);
        assertTrue(AdSlotManager.videoSlots.get(name).show(activity()));
        idle();
        assertEquals("unity video ad v-u", dialogText());
        // Dismissing the dialog produces the "completed" event, which comes from onAdLoadSucceeded
        // in the base listener.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(events.contains("completed unity"));
    }

    @Test
    public void giftPicksInterstitialThenVideoByTheConfiguredRatio() throws Exception {
        parse("{}", "{'id':{'interstitial':{'admob':'default:i-1'},'video':{'admob':'default:v-1'}},"
                + "'strategy':{'interstitial':{'base':[{'weight':'admob:1'}],'gift':[{'before':'interstitial:1','video':'1:0'}]},"
                + "'video':{'base':[{'weight':'admob:1'}]}}}", null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            String type = AdStrategy.getAdTypeByRatio() == 1 ? "interstitial" : "video";
            String name = pick(type, "gift");
            AdSlot slot = "video".equals(type) ? AdSlotManager.videoSlots.get(name) : AdSlotManager.interstitialSlots.get(name);
            assertTrue(slot.show(activity()));
            // Bumped by hand because the test shows slots directly. With showCount 0,
            // getAdTypeByRatio returns 1 (interstitial), and after one counted show it switches to
            // video.
            AdStrategy.getInstance().showCount++;
            idle();
            shown.add(dialogText());
        }
        assertEquals("[admob interstitial ad i-1, admob video ad v-1]", shown.toString());
        assertTrue(AdStrategy.isAdTypeEnabled("video"));
        assertFalse(AdStrategy.isAdTypeEnabled("interstitial"));
        // Once the config is parsed again with video ratio '0:1', every call returns 1,
        // interstitial.
        parse("{}", "{'strategy':{'interstitial':{'gift':[{'before':'interstitial:1','video':'0:1'}]}}}", null);
        for (int i = 0; i < 5; i++) {
            assertEquals(1, AdStrategy.getAdTypeByRatio());
        }
    }

    @Test
    public void selfNativeShowsTitleAndPictureAndItsClickOpensThePromotedApp() throws Exception {
        // An ad_weight of '0:100' for all types sends every request to self ads, so the pick is
        // AdSlot.SELF even though a platform weight is configured.
        parse("{'ad_weight':[{'adtype':'default','weight':'0:100'}]}", "{'strategy':{'native':{'base':[{'weight':'admob:1'}]}}}", SELF_ADS);
        String name = pick("native", "main");
        assertEquals(AdSlot.SELF, name);
        Activity act = activity();
        assertTrue(AdSlotManager.nativeSlots.get(name).show(act, 600, 500, 0, 0));
        View ad = ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Candy Quest", ((TextView) ad.findViewById(R.id.galrotix_adTitle)).getText().toString());
        ImageView media = ad.findViewById(R.id.galrotix_adMedia);
        // The picture arrives over HTTP from the local server, so the test polls instead of idling
        // once.
        waitFor(() -> media.getDrawable() != null);
        ad.findViewById(R.id.galrotix_adAction).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.quest", open.getDataString());
    }

    @Test
    public void exitClickedBroadcastReachesTheExitListener() throws Exception {
        parse("{}", "{}", SELF_ADS);
        List<String> calls = new ArrayList<>();
        // The ad is named "exit", and the broadcast action below ends in ":exit" to match that
        // name.
        InterstitialAd exit = new InterstitialAd(activity(), "exit", true);
        exit.setListener(new InterstitialAdListener() {
            public void onDisplayed(AdInterface a) { calls.add("displayed"); }
            public void onExitClicked(AdInterface a) { calls.add("exit"); }
            public void onNoClicked(AdInterface a) { calls.add("no"); }
            public void onDismissed(AdInterface a) { calls.add("dismissed"); }
        });
        exit.show();
        idle();
        app.sendBroadcast(new Intent(app.getPackageName() + ".interstitial.exit.clicked:exit"));
        idle();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick(); // No
        idle();
        app.sendBroadcast(new Intent(app.getPackageName() + ".interstitial.exit.clicked:exit")); // unregistered by now
        idle();
        // Four events in this order, with a single exit, show that the receiver was live only
        // between display and dismissal.
        assertEquals("[displayed, exit, no, dismissed]", calls.toString());
    }

    @Test
    public void losingTheNetworkStopsNewAds() throws Exception {
        SDKAgent.onCreate(activity()); // the SDK's start registers its network receiver
        waitFor(() -> shadowOf(app).peekNextStartedService() != null); // and has run
        parse("{'ad_weight':[{'adtype':'default','weight':'50:50'}]}", "{'id':{'interstitial':{'admob':'default:i-1'}},"
                + "'strategy':{'interstitial':{'base':[{'weight':'admob:1'}]}}}", SELF_ADS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        // Clearing the active network and sending CONNECTIVITY_ACTION drives the SDK's receiver,
        // which must then clear AdConstants.networkAvailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(AdConstants.networkAvailable);
        // While offline, no ad is available, no priced ad is listed, and pick returns null.
        assertFalse(AdConfig.getInstance().isAdAvailable("interstitial", "main"));
        assertTrue(AdSlotManager.getPricedAds("interstitial", "main").isEmpty());
        assertNull(pick("interstitial", "main"));
        List<AdError> errors = new ArrayList<>();
        SelfAdView view = new SelfAdView();
        view.setStyle(AdStyle.BANNER);
        view.setListener(new SelfAdListener() {
            public void onAdError(AdInterface a, AdError e) { errors.add(e); }
        });
        // A self ad load fails at once with NETWORK_ERROR instead of making a request.
        view.load(app);
        assertEquals("[NETWORK_ERROR]", errors.toString());
        // Restoring the saved network info and broadcasting again brings back both the platform
        // interstitial and the self interstitial.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(AdConfig.getInstance().isAdAvailable("interstitial", "main"));
        assertEquals(2, AdSlotManager.getPricedAds("interstitial", "main").size()); // admob and the self interstitial
    }

    /**
     * Reads the text of the first child in the latest dialog's content frame, which is where the
     * test ads put their label; it throws if no dialog has been shown.
     */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }
}
