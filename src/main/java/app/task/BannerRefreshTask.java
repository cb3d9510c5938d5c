/*
 * Reschedules itself on the view's refresh handler. While the banner is hidden it clears the view
 * and retries every 3 seconds; while shown it loads the next ad and waits the banner gap, at least
 * 30 seconds.
 */
package app.task;

import com.galrotix.sdk.ads.view.AdView;

/**
 * banner 广告刷新任务
 */
public class BannerRefreshTask implements Runnable {
    final AdView adView;

    public BannerRefreshTask(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void run() {
        if (!AdView.isShowing(adView)) {
            adView.removeAllViews();
            AdView.getRefreshHandler(adView).postDelayed(this, 3000);
        } else {
            adView.loadNextAd();
            int interval = AdConfig.getInstance().getAdGap("banner");
            AdView.setRefreshInterval(adView, interval * 1000);
            AdView.getRefreshHandler(adView).postDelayed(this, AdView.getRefreshInterval(adView));
        }
    }
}
