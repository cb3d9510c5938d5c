/*
 * Calls each game-facing static of CandyFrenzy_NewSdk on the game started by GameTestBase and
 * checks what results: shown dialogs, views added to the content frame, started intents, static
 * status codes, and the events, scores and purchase answers that MobclickAgent, Games.Leaderboards
 * and BillingProcessor hold as statics. Ads are identified by their text in the dialog or frame.
 * Configuration variants are made with rejoin, which edits the stored cfg and re-runs parsing and
 * slot setup as a later start would. Timed limits are passed by moving the paused main looper
 * clock forward with later, and background work is awaited with waitFor.
 */
package com.galrotix.candyfrenzyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.galrotix.Iap;
import com.galrotix.sdk.R;
import com.galrotix.sdk.SDKAgent;
import com.galrotix.sdk.ads.view.AdView;
import com.galrotix.sdk.task.TaskAgent;
import com.galrotix.sdk.task.TaskApp;
import com.galrotix.sdk.task.ui.WebActivity;
import com.galrotix.sdk.task.ui.webview.TaskBannerWebView;
import com.galrotix.sdk.task.ui.webview.TaskInterstitialWebView;
import com.galrotix.sdk.task.ui.webview.TaskNativeWebView;
import com.google.android.gms.games.Games;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import app.task.AdConfig;
import app.task.AdConstants;
import app.task.AdSlotManager;
import app.task.AdStrategy;
import app.task.AppContext;
import app.task.ExpressionEvaluator;
import app.task.MorePage;
import app.task.OfferPage;
import app.task.TaskDetailPage;
import app.task.TaskInfo;
import app.task.TaskManager;
import app.task.TaskPoolManager;

/** One test per game job, through CandyFrenzy_NewSdk's static methods as the engine calls them. */
public class GameJobsTest extends GameTestBase {

    private ViewGroup content() {
        // The activity's content frame, where banners, natives, icons and task views are added as
        // children.
        return game.findViewById(android.R.id.content);
    }

    private int count(Class<?> type) {
        int n = 0;
        // Counts only direct children of the frame; views nested deeper are not counted.
        for (int i = 0; i < content().getChildCount(); i++) if (type.isInstance(content().getChildAt(i))) n++;
        return n;
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, so two calls read two different
        // starts.
        return shadowOf(game).getNextStartedActivity();
    }

    interface CfgChange {
        /**
         * Like a consumer of the cfg object, but allowed to throw the checked JSON exceptions.
         */
        void apply(JSONObject cfg) throws Exception;
    }

    /** Changes the stored app data's cfg and joins it again, as the next start would. */
    private static void rejoin(CfgChange change) throws Exception {
        // The whole stored data is read, changed and written back, so the change lasts for the
        // rest of the test.
        JSONObject data = new JSONObject(AppContext.storage.getString("last_app_data"));
        change.apply(data.getJSONObject("cfg"));
        AppContext.storage.setString("last_app_data", data.toString());
        reset(AdStrategy.class); // a re-parse keeps the earlier gift limits: start afresh
        // Parsing comes before AdSlotManager.init so that the slots are built from the new config.
        // The idle then runs any work these calls queued.
        AdConfig.parseConfig();
        AdSlotManager.init();
        idle();
    }

    private static JSONArray adWeight(JSONObject cfg) throws Exception {
        // Expects adtype_ctrl.ad_weight to exist in cfg; getJSONArray throws otherwise.
        return cfg.getJSONObject("adtype_ctrl").getJSONArray("ad_weight");
    }

    /** Lets the interstitial gap (1 s in the sample) pass. */
    private static void later() {
        // Advances the main looper clock by two seconds, more than the gap, so the next
        // interstitial is not refused on timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void videoPlaysAndItsCloseSetsThePlayStatus() {
        // 1 means a video is available. The play status starts at 0, as set in startGame.
        assertEquals(1, CandyFrenzy_NewSdk.GetVideoADStatus());
        CandyFrenzy_NewSdk.PlayVideoAD();
        idle();
        Dialog video = dialog();
        assertTrue(texts(video.getWindow().getDecorView()).contains("video ad"));
        // The status stays 0 while the video dialog is open; dismissing it sets 1.
        assertEquals(0, CandyFrenzy_NewSdk.GetVideoADPlayStatus());
        video.dismiss();
        idle();
        assertEquals(1, CandyFrenzy_NewSdk.GetVideoADPlayStatus());

        AdConstants.networkAvailable = false; // no video: status 2 at once
        // With the network flag off, the video status now reads 0.
        assertEquals(0, CandyFrenzy_NewSdk.GetVideoADStatus());
        CandyFrenzy_NewSdk.PlayVideoAD();
        assertEquals(2, CandyFrenzy_NewSdk.GetVideoADPlayStatus());
    }

    @Test
    public void giftShowsAnAdOrFallsBackToTheMainInterstitial() throws Exception {
        assertEquals(1, CandyFrenzy_NewSdk.GetGiftADStatus());
        CandyFrenzy_NewSdk.PlayGiftAD();
        idle();
        Dialog gift = dialog();
        assertFalse(texts(gift.getWindow().getDecorView()).contains("video ad")); // "before interstitial:2"
        gift.dismiss();
        // Lets the interstitial gap pass so that the next request is judged by the rules alone.
        later();

        // No gift rule: two interstitial requests on "main"; the second is dropped while the first shows.
        rejoin(cfg -> {
            JSONObject interstitial = cfg.getJSONObject("ad").getJSONObject("strategy").getJSONObject("interstitial");
            // The gift rule is moved to the key nogift, so hasInterstitialGift("gift") turns false
            // while the rule's content is kept.
            interstitial.put("nogift", interstitial.remove("gift"));
        });
        assertFalse(SDKAgent.hasInterstitialGift("gift"));
        CandyFrenzy_NewSdk.PlayGiftAD();
        idle();
        // The gift dialog was dismissed, so a different dialog that is showing proves the fallback
        // to the main interstitial.
        assertNotSame(gift, dialog());
        assertNotNull(dialog());
    }

    @Test
    public void interstitialsShowPerPageUpToTheirLimits() {
        String[] pages = {"main", "pause", "exit", "home", "switchin", "appout", "main"};
        // Indices 0 to 5 give main, pause, exit, home, switchin and appout; index 9, outside that
        // range, falls back to main.
        for (int i = 0; i < pages.length; i++) assertEquals(pages[i], CandyFrenzy_NewSdk.GetInterstitialPage(i == 6 ? 9 : i));

        CandyFrenzy_NewSdk.GoogleShowInterstitial(3, 0); // home, limit 1
        Dialog home = dialog();
        assertNotNull(home);
        CandyFrenzy_NewSdk.GoogleShowInterstitial(1, 0); // one at a time
        // The second request added no dialog, so the home dialog is still the latest one.
        org.junit.Assert.assertSame(home, dialog());
        home.dismiss();
        later();
        // After the gap, a second home request shows nothing, because home's one showing is used
        // up.
        CandyFrenzy_NewSdk.GoogleShowInterstitial(3, 1);
        assertNull(dialog());

        CandyFrenzy_NewSdk.GoogleShowInterstitial2(1, 0, 0); // before the start position (1)
        assertNull(dialog());
        CandyFrenzy_NewSdk.GoogleShowInterstitial2(1, 1, 3); // always on "main"
        assertNotNull(dialog());
    }

    @Test
    public void aClosedAdWeightKeepsTheNetworksInterstitialAndBannerOff() throws Exception {
        // An interstitial weight of 0:0 and an empty banner weight are the closed forms under
        // test.
        rejoin(cfg -> adWeight(cfg).put(new JSONObject("{'adtype':'interstitial','weight':'0:0','priority':1}"))
                .put(new JSONObject("{'adtype':'banner','weight':'','priority':1}")));
        CandyFrenzy_NewSdk.GoogleShowInterstitial(0, 0);
        idle();
        assertNull(dialog());
        CandyFrenzy_NewSdk.GoogleShowBanner(0);
        idle();
        // A banner container is still added, but it holds no text, so no ad was placed in it.
        assertEquals(1, count(AdView.class));
        assertEquals("", texts(content()));
    }

    @Test
    public void aStrategyRuleForAPageAppliesOnThatPage() throws Exception {
        rejoin(cfg -> {
            adWeight(cfg).put(new JSONObject("{'adtype':'interstitial','weight':'100:0','priority':1}")); // the networks' ads only
            // The base rules pick admob by default, and facebook on page pause through a condition
            // with the higher priority 2.
            cfg.getJSONObject("ad").getJSONObject("strategy").getJSONObject("interstitial").put("base",
                    new JSONArray("[{'weight':'admob:1'},{'condition':'page == pause','priority':2,'weight':'facebook:1'}]"));
        });
        // Index 0 is main, where the pause condition is false, so the default admob rule applies.
        CandyFrenzy_NewSdk.GoogleShowInterstitial(0, 0);
        idle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("admob interstitial ad"));
        dialog().dismiss();
        later();
        // Index 1 is pause, so the priority 2 rule with facebook applies.
        CandyFrenzy_NewSdk.GoogleShowInterstitial(1, 0);
        idle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("facebook interstitial ad"));
    }

    @Test
    public void bannersShowOnceAndRemoveAndSetTheHomeFlag() {
        // The start banner also brings up the home interstitial and sets the interstitial flag.
        CandyFrenzy_NewSdk.GoogleShowStartBanner(0);
        idle();
        assertNotNull(dialog()); // the home interstitial
        assertEquals(1, count(AdView.class));
        assertTrue(TaskPoolManager.isInterstitialFlag());
        // A second banner call keeps a single AdView, which holds either a network banner or the
        // SDK's own Candy Quest ad.
        CandyFrenzy_NewSdk.GoogleShowBanner(1);
        idle();
        assertEquals(1, count(AdView.class));
        assertTrue(texts(content()).contains("banner ad") || texts(content()).contains("Candy Quest"));
        dialog().dismiss();
        later();
        // getLatestDialog also returns dismissed dialogs, so home is the one just closed; the
        // switch-in dialog must be a different one.
        Dialog home = ShadowDialog.getLatestDialog();
        game.onPause(); // the player leaves the game and comes back: the switch-in interstitial
        game.onResume();
        idle();
        assertNotSame(home, dialog());
        assertNotNull(dialog());
        // Removing the banner takes the AdView out and clears the flag that the start banner set.
        CandyFrenzy_NewSdk.GoogleRemoveBanner();
        assertEquals(0, count(AdView.class));
        assertFalse(TaskPoolManager.isInterstitialFlag());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void nativeIsScaledFromThe480x800DesignSpace() {
        assertEquals(1, CandyFrenzy_NewSdk.GoogleHasNative());
        int before = content().getChildCount();
        // At 360×640 dp and xxhdpi the screen is 1080×1920 px, so x scales by 1080/480 = 2.25 and
        // y by 1920/800 = 2.4. The width 240 becomes 540 and the height 100 becomes 240. The
        // asserted top of 840 is (400 − 100/2) × 2.4, so y gives the centre.
        CandyFrenzy_NewSdk.GoogleShowNative(240, 100, 0, 400);
        View ad = content().getChildAt(before);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(540, lp.width);
        assertEquals(240, lp.height);
        assertEquals(840, lp.topMargin);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, lp.gravity); // the game's x is -1
        CandyFrenzy_NewSdk.GoogleHideNative();
        // Hiding the native removes the view from its parent.
        assertNull(ad.getParent());
    }

    @Test
    public void theSelfNativeCountsWhenOnlyTheSdksOwnAdsAreOn() throws Exception {
        // A native weight of 0:100 leaves only the SDK's own ads, yet GoogleHasNative still
        // answers 1.
        rejoin(cfg -> adWeight(cfg).put(new JSONObject("{'adtype':'native','weight':'0:100','priority':1}")));
        idle();
        assertEquals(1, CandyFrenzy_NewSdk.GoogleHasNative());
        CandyFrenzy_NewSdk.GoogleShowNative(240, 100, 0, 400);
        assertTrue(texts(content()).contains("Candy Quest"));
    }

    @Test
    public void withoutAdsTheInterstitialNativeAndBannerPlacesShowTasks() throws Exception {
        // With the network off, the interstitial, native and banner places each get a task web
        // view instead of an ad.
        AdConstants.networkAvailable = false;
        CandyFrenzy_NewSdk.GetIsOffer(); // the first task check starts the task delay
        CandyFrenzy_NewSdk.GoogleShowInterstitial(0, 0);
        idle();
        assertTrue(dialog() instanceof TaskInterstitialWebView);
        dialog().dismiss();
        assertEquals(1, CandyFrenzy_NewSdk.GoogleHasNative());
        CandyFrenzy_NewSdk.GoogleShowNative(240, 100, 0, 400);
        assertEquals(1, count(TaskNativeWebView.class));
        CandyFrenzy_NewSdk.GoogleHideNative();
        assertEquals(0, count(TaskNativeWebView.class));
        CandyFrenzy_NewSdk.GoogleShowBanner(0);
        assertEquals(1, count(TaskBannerWebView.class));
        assertEquals(0, count(AdView.class));
        Field showView = TaskBannerWebView.class.getDeclaredField("showView"); // banner_style 0 loads the page of style 2
        showView.setAccessible(true);
        // The task banner is the last child of the frame, and its private showView field holds the
        // view that contains the web page.
        View banner = (View) showView.get(content().getChildAt(content().getChildCount() - 1));
        // The page comes from the unpacked default template taskpage that startGame waited for.
        assertTrue(shadowOf((WebView) banner.findViewById(R.id.galrotix_task_right_angle_web)).getLastLoadedUrl().endsWith("/taskpage/banner.htm"));
        CandyFrenzy_NewSdk.GoogleRemoveBanner();
        assertEquals(0, count(TaskBannerWebView.class));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void iconShowsWhereTheGamePlacesItItsClickOpensThePromotedAppAndItHides() throws Exception {
        assertEquals(1, CandyFrenzy_NewSdk.GoogleHasIcon());
        // Here x and y place the top-left corner: 60 × 2.25 = 135, 60 × 2.4 = 144, 240 × 2.25 =
        // 540 and 400 × 2.4 = 960.
        CandyFrenzy_NewSdk.GoogleShowIcon(60, 60, 240, 400);
        ImageView icon = content().findViewWithTag("sdk_icon");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) icon.getLayoutParams();
        assertEquals(135, lp.width);
        assertEquals(144, lp.height);
        assertEquals(540, lp.leftMargin);
        assertEquals(960, lp.topMargin);
        waitFor(() -> icon.getDrawable() != null); // the picture from iconurl
        icon.performClick();
        assertEquals("market://details?id=com.example.candyquest", started().getDataString());
        // GoogleClickIcon, called from the game, starts the same market link as a tap on the icon.
        CandyFrenzy_NewSdk.GoogleClickIcon();
        idle();
        assertEquals("market://details?id=com.example.candyquest", started().getDataString());
        CandyFrenzy_NewSdk.GoogleHideIcon();
        // Hiding the icon takes it out of the content frame.
        assertNull(icon.getParent());
    }

    @Test
    public void offerWallOpensAndACompletedTaskSetsThePlayStatus() {
        assertEquals(0, CandyFrenzy_NewSdk.GetIsOffer()); // the first ask starts the task delay (0 s in the sample)
        // With play status 2 set, the test can see that GetIsOffer resets it: the second call
        // answers 1 and the status reads 0 again.
        CandyFrenzy_NewSdk.sVideoADPlayStatus = 2;
        assertEquals(1, CandyFrenzy_NewSdk.GetIsOffer());
        assertEquals(0, CandyFrenzy_NewSdk.GetVideoADPlayStatus());
        CandyFrenzy_NewSdk.ShowOfferAD();
        assertEquals(WebActivity.class.getName(), started().getComponent().getClassName());
        // Opening the wall sets TaskAgent.taskActiveListener, which startGame had cleared.
        assertNotNull(TaskAgent.taskActiveListener);

        TaskInfo web = null;
        // Task 102 comes from the sample pool. Completing it on the game and idling sets the video
        // play status to 1.
        for (TaskInfo t : TaskPoolManager.loadNewTasks()) if ("102".equals(t.getId())) web = t;
        TaskManager.getInstance().completeTask(game, web);
        idle();
        assertEquals(1, CandyFrenzy_NewSdk.GetVideoADPlayStatus());

        CandyFrenzy_NewSdk.GoogleShowOffer();
        assertEquals(WebActivity.class.getName(), started().getComponent().getClassName());
    }

    /** The page's web view, which loads the app's asset. */
    private static WebView page(Activity activity, String asset) throws Exception {
        // The page's web view must be the first child of the activity's content frame.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
        // Opening and closing the asset throws, and fails the test, if the app does not ship it.
        activity.getAssets().open(asset).close();
        return page;
    }

    @Test
    public void moreGamesOpenTheMorePageOverTheSdksOwnGames() throws Exception {
        CandyFrenzy_NewSdk.GoogleShowMoreGame();
        // The started intent is used to build and set up a MorePage activity.
        MorePage more = Robolectric.buildActivity(MorePage.class, started()).setup().get();
        WebView page = page(more, "more.html");
        // The answer to more/getMoreDatas? is parsed as JSON, and its list array holds the games
        // in order.
        JSONArray list = new JSONObject(TaskApp.page(page, "more/getMoreDatas?")).getJSONArray("list");
        assertEquals("Candy Quest", list.getJSONObject(0).getString("title"));
        assertEquals("Jelly Drop", list.getJSONObject(1).getString("title"));
        assertTrue(list.getJSONObject(1).getString("image").endsWith("/ad/large.png"));
        // gotoMarket?1 picks the second entry, Jelly Drop, and starts its market link.
        TaskApp.page(page, "more/gotoMarket?1");
        assertEquals("market://details?id=com.example.jellydrop", started().getDataString());
        TaskApp.page(page, "more/exit?");
        assertTrue(more.isFinishing());
    }

    @Test
    public void withoutTasksTheOfferPageShowsTheSdksOwnOffersAndTheirDetail() throws Exception {
        CandyFrenzy_NewSdk.GoogleShowOffer(); // the first task check starts the task delay: no task yet
        ActivityController<OfferPage> offers = Robolectric.buildActivity(OfferPage.class, started()).setup();
        WebView page = page(offers.get(), "offer.html");
        // No task is ready yet, so the list holds the SDK's own two offers.
        assertEquals(2, new JSONObject(TaskApp.page(page, "offer/getOfferDatas?")).getJSONArray("list").length());
        // gotoTaskDetial?1 opens the detail page of the second offer, Jelly Drop.
        TaskApp.page(page, "offer/gotoTaskDetial?1");
        TaskDetailPage detail = Robolectric.buildActivity(TaskDetailPage.class, started()).setup().get();
        WebView detailPage = page(detail, "detail.html");
        assertEquals("Jelly Drop", new JSONObject(TaskApp.page(detailPage, "offer/getTaskDetailData?")).getString("title"));
        // gotoFollow starts an activity with adTypeKey follow; gotoOffer on the detail page then
        // finishes it.
        TaskApp.page(detailPage, "offer/gotoFollow?");
        assertEquals("follow", started().getStringExtra("adTypeKey"));
        TaskApp.page(detailPage, "offer/gotoOffer?");
        assertTrue(detail.isFinishing());

        offers.pause().resume(); // back on top: the offer page's module again
        // Index 0 is the first offer, Candy Quest.
        TaskApp.page(page, "offer/gotoMarket?0");
        assertEquals("market://details?id=com.example.candyquest", started().getDataString());
        TaskApp.page(page, "offer/gotoOffer?");
        assertEquals("allTask", started().getStringExtra("adTypeKey"));
        TaskApp.page(page, "offer/exit?");
        assertTrue(offers.get().isFinishing());
    }

    @Test
    public void exitNoKeepsTheGameAndExitEndsIt() {
        CandyFrenzy_NewSdk.GoogleExitGame();
        idle();
        // No closes the exit dialog and leaves the activity running; Exit below finishes it.
        withText(dialog().getWindow().getDecorView(), "No").performClick();
        idle();
        assertNull(dialog());
        assertFalse(game.isFinishing());

        CandyFrenzy_NewSdk.GoogleExitGame();
        idle();
        withText(dialog().getWindow().getDecorView(), "Exit").performClick();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void loginLeaderboardsLogoutAndAutoLoginOnTheNextStart() {
        assertEquals(0, CandyFrenzy_NewSdk.GoogleLoginStatus());
        CandyFrenzy_NewSdk.GoogleLB(); // not signed in: signs in, then opens the board
        idle();
        assertEquals(1, CandyFrenzy_NewSdk.GoogleLoginStatus());
        Intent board = started();
        assertEquals(Games.Leaderboards.ACTION_SHOW, board.getAction());
        assertEquals("leaderboard_stars", board.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
        CandyFrenzy_NewSdk.GoogleUploadLB(1234, 0);
        idle();
        // Games.Leaderboards.scores keeps the submitted score under the board id.
        assertEquals(Long.valueOf(1234), Games.Leaderboards.scores.get("leaderboard_stars"));

        CandyFrenzy_NewSdk.GoogleLogout();
        idle();
        assertEquals(0, CandyFrenzy_NewSdk.GoogleLoginStatus());
        assertFalse(CandyFrenzy_NewSdk.GetIsAutoLogin());
        CandyFrenzy_NewSdk.GoogleUploadLB(99, 0); // signed out: dropped
        game.onActivityResult(6001, Activity.RESULT_CANCELED, null); // the sign-in dialog cancelled
        idle();
        // The cancelled result leaves both the login status and auto-login off.
        assertEquals(0, CandyFrenzy_NewSdk.GoogleLoginStatus());
        assertFalse(CandyFrenzy_NewSdk.GetIsAutoLogin());
        // An explicit login signs in again even with auto-login off.
        CandyFrenzy_NewSdk.GoogleLogin();
        idle();
        assertEquals(1, CandyFrenzy_NewSdk.GoogleLoginStatus());

        ActivityController<CandyFrenzy_NewSdk> next = Robolectric.buildActivity(CandyFrenzy_NewSdk.class).setup(); // the next start signs in by itself
        idle();
        assertTrue(CandyFrenzy_NewSdk.mGoogleApiClient.isConnected());
        // The 99 sent while signed out was dropped, so 1234 is still the stored score.
        assertEquals(Long.valueOf(1234), Games.Leaderboards.scores.get("leaderboard_stars"));
        next.pause().stop().restart().start().resume(); // to the background and back
        idle();
        assertEquals(1, CandyFrenzy_NewSdk.GoogleLoginStatus());
        CandyFrenzy_NewSdk.GoogleUploadLB(4321, 0);
        idle();
        // After the round trip through the background the client still uploads, and 4321 replaces
        // 1234.
        assertEquals(Long.valueOf(4321), Games.Leaderboards.scores.get("leaderboard_stars"));
    }

    @Test
    public void purchasesOfUnknownAndKnownProductsArePaidOnlyWhenTheStoreSaysSo() throws Exception {
        CandyFrenzy_NewSdk.BillPayButtonCall(1); // iap_gold_01: unknown to the store
        // Still -1 from startGame until the queued result runs; 0 after the idle means nothing was
        // paid.
        assertEquals(-1, CandyFrenzy_NewSdk.GetBillPayBack());
        idle();
        assertEquals(0, CandyFrenzy_NewSdk.GetBillPayBack());
        // The click is logged as PayKick with Pay1=1, in the form name, map, value.
        assertEquals("PayKick {Pay1=1} 0", MobclickAgent.events.get(0));

        BillingProcessor.addProduct("iap_gold_02", "$1.99");
        // Registering the product and running InitIapData again makes iap_gold_02 known; waitFor
        // polls until its price is cached.
        CandyFrenzy_NewSdk.InitIapData();
        waitFor(() -> "$1.99".equals(Iap.inst.GetIAPLocalInfo("iap_gold_02")));
        CandyFrenzy_NewSdk.BillPayButtonCall(2);
        idle();
        // The product is known, but the store answers no purchase, so the result is still 0.
        assertEquals(0, CandyFrenzy_NewSdk.GetBillPayBack());
        BillingProcessor.setPurchaseAnswer(true);
        CandyFrenzy_NewSdk.BillPayButtonCall(2);
        idle();
        assertEquals(1, CandyFrenzy_NewSdk.GetBillPayBack());
        // A paid product logs PayTotal with PaySuccess=2 and value 5. The event list is the
        // failure message if this fails.
        assertTrue(MobclickAgent.events.toString(), MobclickAgent.events.contains("PayTotal {PaySuccess=2} 5"));
    }

    @Test
    public void aFailedInitMakesTheNextPayCallReinitialise() throws Exception {
        Iap.inst.setPids(null); // the product look-up fails: init answers rc 1
        CandyFrenzy_NewSdk.InitIapData();
        waitFor(() -> CandyFrenzy_NewSdk.GetBillPayBack() == 3);

        Iap.inst.setPids(CandyFrenzy_NewSdk.productIdList);
        BillingProcessor.setPurchaseAnswer(true);
        // After a failed init, the first pay call starts a new init and answers 0 at once, even
        // though the store would say yes.
        CandyFrenzy_NewSdk.BillPayButtonCall(1);
        assertEquals(0, CandyFrenzy_NewSdk.GetBillPayBack());
        CandyFrenzy_NewSdk.BillPayButtonCall(1); // before the new init is done: rc 1, failed
        assertEquals(0, CandyFrenzy_NewSdk.GetBillPayBack());
        waitFor(() -> CandyFrenzy_NewSdk.GetBillPayBack() == -1); // the init succeeded; nothing was bought
        // No PayTotal event was logged, so neither call was paid.
        assertFalse(MobclickAgent.events.toString().contains("PayTotal"));
    }

    @Test
    public void analyticsEventsAreSentAndTheLevelReachesTheConditions() {
        CandyFrenzy_NewSdk.umengOnEventValue("Shop", "item", "bomb", 3);
        // (5, 1) logs levelCross=5 and (6, 7) logs an empty map, both with value 0, as the
        // expected list shows.
        CandyFrenzy_NewSdk.UmengLevelCount(5, 1);
        CandyFrenzy_NewSdk.UmengLevelCount(6, 7);
        assertEquals("[Shop {item=bomb} 3, LevelCount {levelCross=5} 0, LevelCount {} 0]", MobclickAgent.events.toString());

        CandyFrenzy_NewSdk.GoogleSetLevel(12);
        // The level is stored in AdConstants.level, and strategy conditions such as level>10 read
        // it.
        assertEquals(12, AdConstants.level);
        assertTrue(ExpressionEvaluator.evaluate("level>10", "interstitial", "main"));
    }

    @Test
    public void shareLikeFanPageAndMessage() {
        CandyFrenzy_NewSdk.GoogleShare();
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Candy Frenzy - Play Free!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text carries the game's own market link.
        assertEquals("Tap market://details?id=com.galrotix.candyfrenzyline to start.", share.getStringExtra(Intent.EXTRA_TEXT));
        CandyFrenzy_NewSdk.GoogleLike();
        assertEquals("market://details?id=com.galrotix.candyfrenzyline", started().getDataString());
        CandyFrenzy_NewSdk.GoogleToFaceBook();
        assertEquals("https://fanpage.example/sample-game/", started().getDataString());
        CandyFrenzy_NewSdk.PostMsg("Well done!");
        idle();
        // PostMsg shows its text as a toast once the main looper has run.
        assertEquals("Well done!", ShadowToast.getTextOfLatestToast());
    }
}
