/*
 * Static fields that init fills and the whole SDK reads. Several names alias the same object, so
 * assigning one name later does not update the others.
 */
package app.task;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's process-wide holders: the application, the resumed activity, one main-thread handler,
 * the client-info map and one store under four names.
 */
public class AppContext {
    public static Application mApp;
    public static Application context;
    public static Application appContext;

    /** The resumed Activity (set by the application's lifecycle callbacks). */
    public static Activity currentActivity;
    public static Activity topActivity;

    public static Handler handler;
    public static Handler mainHandler;

    /**
     * Each single call is synchronized on the map; iterating over it needs a synchronized block on
     * the map itself.
     */
    public static Map<String, Object> clientInfo = Collections.synchronizedMap(new HashMap<String, Object>());

    public static SdkStore storage;
    public static SdkStore cache;
    public static SdkStore store;
    public static SdkStore prefs;

    /**
     * Called once by the application. Calling it again creates a fresh store over the same files.
     */
    public static void init(Application app) {
        mApp = app;
        context = app;
        appContext = app;
        // A handler already bound to the main looper is kept across repeated init calls, so
        // callbacks posted through it can still be removed through the same field.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        mainHandler = handler;
        File filesDir = app.getFilesDir();
        SdkStore sdkStore = new SdkStore(new File(filesDir, "sdk_store"));
        storage = sdkStore;
        cache = sdkStore;
        store = sdkStore;
        prefs = sdkStore;
        // The template and image paths come from the files folder, so init must run before any
        // template URL is built.
        Constants.templateDir = new File(filesDir, "template").getAbsolutePath();
        Constants.SHARE_IMG_FILE_URL = new File(filesDir, "images").getAbsolutePath() + File.separator;
    }
}
