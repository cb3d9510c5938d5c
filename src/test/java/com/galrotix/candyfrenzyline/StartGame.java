/*
 * Drives the game from the command line for a manual run. It serves the data directory named by
 * -Ddata through SdkServer and points Constants.host at that server. It brings the game activity
 * to resumed, then calls static public methods of CandyFrenzy_NewSdk by reflection, in the order
 * -Dcalls lists them. After each call, settle lets background threads and the main looper advance,
 * and run prints the returned value. It then prints any toast, newly shown dialog, started
 * activity and view added to the content frame. lastDialog is kept across calls, so a dialog that
 * stays on top is reported only by the call that opened it.
 */
package com.galrotix.candyfrenzyline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import app.task.AppContext;
import app.task.Constants;
import sdkserver.SdkServer;

/**
 * The start command (README): stands in for the game engine. It serves -Ddata with the SDK server
 * stand-in, starts the app from its manifest (create, start, resume), then runs on the main thread,
 * in order, the bridge calls given in -Dcalls ("Name" or "Name:arg,arg"; "Back" presses the back
 * key on the dialog on top), printing each result and what then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /**
     * The dialog already printed, shared by all calls, so that run reports a dialog only when a
     * different one is on top.
     */
    private static Dialog lastDialog;

    @Test
    public void start() throws Exception {
        // Falls back to samples/data, relative to the working directory, when -Ddata is not given.
        SdkServer server = new SdkServer(new File(System.getProperty("data", "samples/data"))).start();
        // Set before the activity is built, so that the app's first requests already go to this
        // server.
        Constants.host = server.host();
        ActivityController<CandyFrenzy_NewSdk> game = Robolectric.buildActivity(CandyFrenzy_NewSdk.class).create().start().resume();
        settle();
        System.out.println("started " + game.get().getClass().getSimpleName() + ", app data " + AppContext.storage.getString("last_app_data").length() + " bytes from " + server.host());
        // Calls are separated by any run of whitespace; an unset or blank -Dcalls splits into one
        // empty string, which the isEmpty check skips.
        for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
            if (!call.isEmpty()) {
                run(game.get(), call);
            }
        }
        server.stop();
    }

    /** Lets the background work and the main thread's queue run, the clock going on as it would. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms, about one second in all: each round moves the paused looper's
        // clock forward, so delayed posts run, and sleeps in real time, so other threads can post
        // their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs whatever the last sleep let other threads post, without moving the clock any
        // further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void run(CandyFrenzy_NewSdk activity, String call) throws Exception {
        // Checked before the colon split, so "Back" never resolves to a bridge method.
        if (call.equals("Back")) { // the user's back key: closes the dialog on top
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            }
            settle();
            // Reports "closed the dialog" whenever the latest dialog exists and is no longer
            // showing, which includes a dialog that was already closed before this call.
            System.out.println("Back -> " + (dialog != null && !dialog.isShowing() ? "closed the dialog" : "nothing to close"));
            return;
        }
        // The limit of 2 keeps later colons inside the arguments: "Foo:1,a:b" gives the name Foo
        // and the arguments "1" and "a:b".
        String[] parts = call.split(":", 2);
        // Without a colon there are no arguments; "Foo:" gives one empty argument, because
        // "".split(",") returns one empty string.
        String[] args = parts.length > 1 ? parts[1].split(",") : new String[0];
        Method method = null;
        // Only public static methods with the same number of parameters match; if several
        // overloads match, the last one getMethods returns is used.
        for (Method m : CandyFrenzy_NewSdk.class.getMethods()) {
            if (m.getName().equals(parts[0]) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length) {
                method = m;
            }
        }
        if (method == null) {
            System.out.println(call + " -> no such bridge call");
            return;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only int parameters are parsed; every other parameter gets the raw string. For
            // example, "Foo:3,x" against (int, String) passes 3 and "x".
            values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Counted before the call, so that the view loop below reports only the views this call
        // adds.
        int views = content.getChildCount();
        Object result;
        try {
            result = method.invoke(null, values);
            if (method.getReturnType() == void.class) {
                result = "done";
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // An exception thrown inside the bridge method is printed as a result, and the
            // remaining calls still run.
            result = "threw " + e.getCause();
        }
        settle();
        System.out.println(call + " -> " + result);
        List<String> shown = new ArrayList<String>();
        if (ShadowToast.getLatestToast() != null) {
            shown.add("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            // Cleared once printed, so that the next call reports only a toast of its own.
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            shown.add("dialog " + texts(dialog.getWindow().getDecorView()));
        }
        // Drains the queue of started activities, so that each intent is printed by the call that
        // started it.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            shown.add("activity " + intent);
        }
        for (int i = views; i < content.getChildCount(); i++) {
            shown.add("view " + content.getChildAt(i).getClass().getSimpleName() + " " + texts(content.getChildAt(i)));
        }
        for (String line : shown) {
            System.out.println("    shows " + line);
        }
    }

    /**
     * Collects, depth first, each TextView's text in quotes; leaf views that are not TextViews add
     * nothing.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append('"').append(((TextView) view).getText()).append("\" ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
