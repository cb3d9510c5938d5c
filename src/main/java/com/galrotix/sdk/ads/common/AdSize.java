/*
 * Caches screen figures: init stores density and banner height from a context, while width and
 * height are read from the application's resources on every call.
 */
package com.galrotix.sdk.ads.common;

import android.content.Context;

import app.task.AppContext;
import app.task.AppUtils;

/**
 * Screen figures for banner sizing (px).
 */
public class AdSize {
    public static float density = 1;
    public static int bannerHeight;

    /**
     * Must run before density and bannerHeight are used; until then density is 1 and bannerHeight
     * is 0.
     */
    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        bannerHeight = AppUtils.getSmartBannerHeight(context);
    }

    public static int getWidthPixels() {
        return AppContext.mApp.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightPixels() {
        return AppContext.mApp.getResources().getDisplayMetrics().heightPixels;
    }
}
