/*
 * Turns a task's offer fields into an Android intent and starts it. Each opener builds a view or
 * launch intent with viewIntent or launchIntent; those return null when the needed field is empty.
 * start then returns false for a null intent or one no activity can handle, so missing data and
 * missing apps both end in false. On success the opener records tracking through TaskUtils and,
 * except for the store openers, asks TaskManager to start checking the task. openInBrowser is the
 * fallback, and it also records which browser actually handled the url.
 */
package app.task;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galrotix.sdk.task.ui.WebActivity;

/**
 * Opens a task's target from its offer fields. Each opener returns false when its target is
 * missing or nothing can open it; on success it records the open and starts the task check,
 * except the store openers, whose check starts when the app is installed (PACKAGE_ADDED).
 */
public class TaskActionManager {
    private static final String TAG = "TaskActionManager";

    public TaskActionManager() {
    }

    /** follow: the account page in the target app, by uri */
    public boolean openFollowTarget(Activity activity, TaskInfo task) {
        // The uri is pinned to target_pkgname, so if that app is missing or cannot view the uri,
        // start fails and this returns false.
        TaskOffer offer = task.getTaskContentBean();
        return openTarget(activity, task, viewIntent(offer.getUri(), offer.getTarget_pkgname()));
    }

    /** follow: the web page in the app of the site (target_feature) */
    public boolean openFollowPage(Activity activity, TaskInfo task) {
        TaskOffer offer = task.getTaskContentBean();
        String app = featureApp(offer.getTarget_feature());
        // A feature that maps to no known app returns false before any intent is built.
        return app != null && openTarget(activity, task, viewIntent(offer.getWebUrl(), app));
    }

    /** follow: the public account (a uri) in the app of the site */
    public boolean openFollowProfile(Activity activity, TaskInfo task) {
        TaskOffer offer = task.getTaskContentBean();
        String app = featureApp(offer.getTarget_feature());
        return app != null && openTarget(activity, task, viewIntent(offer.getPubaccount(), app));
    }

    /** follow: the account's web link, in the target app */
    public boolean openFollowLink(Activity activity, TaskInfo task) {
        TaskOffer offer = task.getTaskContentBean();
        return openTarget(activity, task, viewIntent(offer.getWebUrl(), offer.getTarget_pkgname()));
    }

    /** app: the installed target app, at its uri if it has one */
    public boolean openApp(Activity activity, TaskInfo task) {
        TaskOffer offer = task.getTaskContentBean();
        String targetId = offer.getTarget_id();
        // Without a uri the app is launched normally; getLaunchIntentForPackage gives null for an
        // app that is not installed, and start then returns false.
        Intent intent = TextUtils.isEmpty(offer.getUri())
                ? launchIntent(activity, targetId) : viewIntent(offer.getUri(), targetId);
        if (!start(activity, intent)) {
            return false;
        }
        // Only a successful start records the task as running and starts the check.
        TaskUtils.trackRunning(task);
        TaskManager.getInstance().startTaskCheck(activity, task);
        return true;
    }

    /** app: the target's page in the store app the offer names (appstore) */
    public boolean openAppWith(Activity activity, TaskInfo task, TaskActionManager manager) {
        TaskOffer offer = task.getTaskContentBean();
        String store = offer.getAppstore();
        // A named store that is not installed returns false, so the caller can fall back to
        // another opener.
        if (TextUtils.isEmpty(store) || !FileUtils.isAppInstalled(activity, store)) {
            return false;
        }
        AdLog.info(TAG + " open by store:" + offer.getAppstoreName());
        return manager.openStore(activity, task, store);
    }

    /** app: the target's page in any store */
    public boolean openAppMarket(Activity activity, TaskInfo task) {
        return openStore(activity, task, null);
    }

    /**
     * storePackage null leaves the intent open to any app that can handle the uri.
     */
    private boolean openStore(Activity activity, TaskInfo task, String storePackage) {
        TaskOffer offer = task.getTaskContentBean();
        String uri = offer.getAppstore_uri();
        if (TextUtils.isEmpty(uri)) {
            if (TextUtils.isEmpty(offer.getTarget_id())) {
                return false;
            }
            uri = "market://details?id=" + offer.getTarget_id();
        }
        if (!start(activity, viewIntent(uri, storePackage))) {
            return false;
        }
        // No task check starts here; for store opens the check starts when the app is installed.
        TaskUtils.trackOpenTarget(task);
        return true;
    }

    /** read: the article in the reading app */
    public boolean openArticle(Activity activity, TaskInfo task) {
        TaskOffer offer = task.getTaskContentBean();
        return openTarget(activity, task, viewIntent(offer.getUri(), offer.getTarget_pkgname()));
    }

    /** shop: the goods page in the shop app */
    public boolean openShop(Activity activity, TaskInfo task) {
        TaskOffer offer = task.getTaskContentBean();
        return openTarget(activity, task, viewIntent(offer.getUri(), offer.getTarget_pkgname()));
    }

    /** web: in this app's web view, or in the browser the offer names (browser) */
    public boolean openWebPage(Activity activity, TaskInfo task) {
        TaskOffer offer = task.getTaskContentBean();
        if (TextUtils.isEmpty(offer.getWebUrl())) {
            return false;
        }
        // The web view path returns true without checking the start; failures there are only
        // printed by openWebViewTask.
        if (offer.isRunByWebView()) {
            openWebViewTask(activity, task);
            return true;
        }
        String browser = offer.getBrowser();
        // Only an offer that names a browser can succeed here; with no browser it returns false
        // even when a web url exists.
        if (TextUtils.isEmpty(browser) || !start(activity, viewIntent(offer.getWebUrl(), browser))) {
            return false;
        }
        // The browser package is recorded before tracking, so the tracked open carries the browser
        // that was used.
        task.setRealBrowser(browser);
        TaskUtils.trackOpenBrowser(task);
        TaskManager.getInstance().startTaskCheck(activity, task);
        return true;
    }

    /**
     * Last resort of every task type: the web url, else the branch's store web page, else the uri,
     * in the system's browser.
     */
    public void openInBrowser(Activity activity, TaskInfo task, TaskOffer offer) {
        try {
            String url = offer.getWebUrl();
            TaskBranch branch = task.getCurTaskBranch();
            // The branch's store web url is only tried when the offer has no web url and a current
            // branch exists.
            if (TextUtils.isEmpty(url) && branch != null) {
                url = branch.getAppstore_webUrl();
            }
            if (TextUtils.isEmpty(url)) {
                url = offer.getUri();
            }
            if (TextUtils.isEmpty(url)) {
                AdLog.info(TAG + " no url to open, taskId:" + task.getId());
                return;
            }
            // No package is set, so the system picks whichever app handles the url.
            Intent intent = viewIntent(url, null);
            // The handler is resolved before starting. start rejects an intent with no handler, so
            // after a successful start browser is set and its package can be recorded.
            ComponentName browser = intent.resolveActivity(activity.getPackageManager());
            if (!start(activity, intent)) {
                AdLog.info(TAG + " no browser for:" + url);
                return;
            }
            task.setRealBrowser(browser.getPackageName());
            TaskUtils.trackOpenSystemBrowser(task);
            TaskManager.getInstance().startTaskCheck(activity, task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the task's web url in WebActivity (URL mode).
     */
    public void openWebViewTask(Activity activity, TaskInfo task) {
        try {
            TaskOffer offer = task.getTaskContentBean();
            Intent intent = new Intent(activity, WebActivity.class);
            // WebActivity reads these three extras; an "adUrl" extra selects its URL mode.
            intent.putExtra("adUrl", offer.getWebUrl());
            intent.putExtra("id", task.getId());
            intent.putExtra("singleTaskType", offer.getTasktype());
            activity.startActivity(intent);
            TaskUtils.trackOpenWebUrl(task);
            TaskManager.getInstance().startTaskCheck(activity, task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared ending of the target openers: start, record the open, then start the task check, in
     * that order, and only when the start worked.
     */
    private boolean openTarget(Activity activity, TaskInfo task, Intent intent) {
        if (!start(activity, intent)) {
            return false;
        }
        TaskUtils.trackOpenTarget(task);
        TaskManager.getInstance().startTaskCheck(activity, task);
        return true;
    }

    /** the app of a follow site: facebook, googleplus or youtube (Constants.FollowFeatures) */
    private static String featureApp(String feature) {
        // The match is by prefix, so "facebook" followed by any suffix still maps to the facebook
        // app. Any other feature gives null.
        if (TextUtils.isEmpty(feature)) {
            return null;
        }
        if (feature.startsWith("facebook")) {
            return "com.facebook.katana";
        }
        if (feature.startsWith("googleplus")) {
            return "com.google.android.apps.plus";
        }
        if (feature.startsWith("youtube")) {
            return "com.google.android.youtube";
        }
        return null;
    }

    private static Intent viewIntent(String uri, String packageName) {
        // An empty uri gives a null intent, and start treats that as a failed open, so openers
        // need not check their fields first.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // An empty package leaves the intent implicit rather than pinning it to a package.
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    private static Intent launchIntent(Activity activity, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        return activity.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    private static boolean start(Activity activity, Intent intent) {
        // The resolveActivity check lets a missing handler return false without starting anything.
        // The catch below still covers a handler that disappears between the check and the start.
        if (activity == null || intent == null
                || intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
