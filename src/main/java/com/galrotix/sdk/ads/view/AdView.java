/*
 * Banner container whose state is reached only through static helpers that take the view, so the
 * load and refresh tasks read and write its gravity, showing flag, interval, current data and
 * adapter. SDKAgent sets showing and posts the first refresh on refreshHandler; hideBanner clears
 * the flag and that handler's messages.
 */
package com.galrotix.sdk.ads.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.galrotix.sdk.ads.model.AdData;

import app.task.BannerLoadTask;
import app.task.BannerSlot;

/**
 * The banner view, placed in a FrameLayout; BannerLoadTask fills it and BannerRefreshTask, posted
 * on its refresh handler, reloads it every banner gap while it is showing.
 */
public class AdView extends FrameLayout {
    /**
     * Fixed at construction and read back through getGravity.
     */
    private final int gravity;
    private boolean showing;
    /**
     * Uses the main looper, so posted refresh work runs on the UI thread; each view has its own
     * handler, letting hideBanner cancel just this banner's tasks.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private int refreshInterval;
    private AdData adData;
    private BannerSlot adapter;

    public AdView(Context context, int gravity) {
        super(context);
        this.gravity = gravity;
    }

    /**
     * Runs the load task synchronously on the caller's thread rather than posting it.
     */
    public void loadNextAd() {
        new BannerLoadTask(this).run();
    }

    public static boolean isShowing(AdView view) {
        return view.showing;
    }

    public static void setShowing(AdView view, boolean showing) {
        view.showing = showing;
    }

    public static Handler getRefreshHandler(AdView view) {
        return view.refreshHandler;
    }

    public static void setRefreshInterval(AdView view, int ms) {
        view.refreshInterval = ms;
    }

    public static int getRefreshInterval(AdView view) {
        return view.refreshInterval;
    }

    public static int getGravity(AdView view) {
        return view.gravity;
    }

    public static void setAdData(AdView view, AdData adData) {
        view.adData = adData;
    }

    public static AdData getAdData(AdView view) {
        return view.adData;
    }

    public static void setAdapter(AdView view, BannerSlot adapter) {
        view.adapter = adapter;
    }

    public static BannerSlot getAdapter(AdView view) {
        return view.adapter;
    }
}
