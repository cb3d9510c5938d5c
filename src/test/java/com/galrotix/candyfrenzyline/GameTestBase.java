/*
 * Starts CandyFrenzy_NewSdk through Robolectric for each test. Before that, it clears the static
 * state that SDK, game and library classes keep between tests, and points Constants.host at a
 * fresh SdkServer over samples/data. startGame blocks until video slots, a task pool and the
 * unpacked default template are in place, so every test begins from a fully loaded game. The
 * static helpers run the main looper (idle, waitFor) and inspect what is shown: the dialog now
 * showing, the joined text of a view tree, and the first TextView with a given text.
 */
package com.galrotix.candyfrenzyline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.galrotix.sdk.SDKAgent;
import com.galrotix.sdk.task.TaskAgent;
import com.google.android.gms.games.Games;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.task.AdConfig;
import app.task.AdSlotManager;
import app.task.AdStrategy;
import app.task.Constants;
import app.task.FileUtils;
import app.task.TaskPoolManager;
import sdkserver.SdkServer;

/** The game started from the manifest over the sample data served by the SDK server stand-in; the statics reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    SdkServer server;
    CandyFrenzy_NewSdk game;

    @Before
    public void startGame() throws Exception {
        // These resets come before the activity is built, so the new start parses configuration
        // into fresh singletons and empty maps.
        for (Class<?> c : new Class<?>[]{SDKAgent.class, AdStrategy.class, AdConfig.class}) reset(c);
        // Game statics outlive a test within the same JVM, so each is set back to its start value
        // here.
        CandyFrenzy_NewSdk.m_iPayback = -1;
        CandyFrenzy_NewSdk.productIdList.clear();
        CandyFrenzy_NewSdk.sVideoADPlayStatus = 0;
        CandyFrenzy_NewSdk.mGoogleLoginStatus = 0;
        CandyFrenzy_NewSdk.mIsAutoLogin = true;
        CandyFrenzy_NewSdk.mIsLoginFromLB = false;
        // 0 here, whereas TaskTestBase uses 1; the job tests rely on the first task check to start
        // the task delay.
        Constants.lastTaskTime = 0;
        TaskAgent.rewardsListener = null;
        TaskAgent.taskActiveListener = null;
        // Emptied so the wait below can tell when this start has filled the slots again.
        AdSlotManager.videoSlots.clear();
        MobclickAgent.events.clear();
        Games.Leaderboards.scores.clear();
        server = new SdkServer(new File("samples/data")).start();
        Constants.host = server.host();
        game = Robolectric.buildActivity(CandyFrenzy_NewSdk.class).setup().get();
        // Waits for four signs of a finished start: video slots filled, a task pool, the default
        // template present, and taskpage.zip removed after unpacking. waitFor fails the setup if
        // they do not all appear in about 5 s.
        waitFor(() -> !AdSlotManager.videoSlots.isEmpty() && TaskPoolManager.loadNewTasks() != null
                && FileUtils.isDefaultTemplateExist(null, false) && !new File(Constants.templateDir, "taskpage.zip").exists());
    }

    @After
    public void stopServer() {
        // The purchase answer is static in BillingProcessor, so a test that set it to true must
        // not carry it into the next test.
        BillingProcessor.setPurchaseAnswer(false);
        server.stop();
    }

    /** The statics a class keeps between tests: maps emptied, singletons made anew, the rest cleared. */
    static void reset(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            // Instance fields and synthetic fields are skipped.
            if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            f.setAccessible(true);
            // A field of the class's own type gets a new instance from the no-argument
            // constructor, even a private one.
            if (f.getType() == c) {
                java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                f.set(null, ctor.newInstance());
            } else if (Map.class.isAssignableFrom(f.getType())) {
                ((Map<?, ?>) f.get(null)).clear();
            } else if (!Modifier.isFinal(f.getModifiers())) {
                // Other non-final statics get 0 for long, false for boolean and null otherwise. A
                // class passed here must therefore have no other non-final primitive statics,
                // because setting null on one of them throws.
                f.set(null, f.getType() == long.class ? 0L : f.getType() == boolean.class ? false : null);
            }
        }
    }

    static void idle() {
        // Runs everything queued on the main looper that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks, idles and sleeps 25 ms up to 200 times, about 5 s. It then idles once more and
        // asserts, so a timeout fails the test instead of returning.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    /** The dialog showing now, or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is returned.
        return d != null && d.isShowing() ? d : null;
    }

    static String texts(View view) {
        // Walks the tree depth-first and appends each TextView's text followed by '|'. A dialog
        // with No and Exit buttons gives "No|Exit|", and a tree without text gives "".
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static View withText(View view, String text) {
        // Depth-first search that returns the first view whose whole text equals the given text,
        // or null. Buttons match because they are TextViews.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
