/*
 * Installs MultiDex right after the base context is attached, before other application code runs.
 */
package com.galrotix.candyfrenzyline;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.galrotix.sdk.BaseApplication;

public class GameApplication extends BaseApplication {

    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
