/*
 * Sizes and positions a banner AdView, fills it with the current banner ad when one is ready and
 * open, then requests the next banner. It reads bannerStyle from AdConfig and screen data from
 * AdSize and AdLayout. AdStrategy picks the ad data, AdConfig.isAdOpen gates it, and the adapter
 * registered under the data's name supplies the view.
 */
package app.task;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.galrotix.sdk.ads.common.AdSize;
import com.galrotix.sdk.ads.model.AdData;
import com.galrotix.sdk.ads.view.AdView;

public class BannerLoadTask implements Runnable {
    final AdView adView;

    public BannerLoadTask(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void run() {
        try {
            int width;
            int height;
            // Style 0 uses 320x50 dp scaled by density; otherwise the banner spans the screen side
            // it lies along, which is the pixel height when it is rotated.
            if (AdConfig.getInstance().bannerStyle == 0) {//系统默认
                width = (int) (320 * AdSize.density);
                height = (int) (50 * AdSize.density);
            } else {
                height = AdSize.bannerHeight;
                if (AdLayout.orientation == 0) {
                    width = AdSize.getWidthPixels();
                } else {
                    width = AdSize.getHeightPixels();
                }
            }

            // Reuses the existing params so their other settings survive; a parent that is not a
            // FrameLayout makes this cast throw, and the outer catch logs it.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) adView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(width, height);
            }
            layoutParams.width = width;
            layoutParams.height = height;
            adView.setLayoutParams(layoutParams);

            //位置
            if (AdLayout.orientation == 0) {
                layoutParams.gravity = AdView.getGravity(adView) | Gravity.CENTER_HORIZONTAL;
            } else {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                // Rotated layouts turn the banner 90 degrees about its centre. translationY
                // centres it vertically, then translationX pushes it to a side edge; width pixels
                // 1080 and banner height 150 give a shift of 540 - 75 = 465.
                if (AdLayout.orientation == 3) {
                    if (AdView.getGravity(adView) == Gravity.BOTTOM) {
                        ViewTransform.setTranslationY(this.adView, AdSize.getHeightPixels() / 2 - height / 2);
                        ViewTransform.setRotation(this.adView, 90);
                        ViewTransform.setTranslationX(this.adView, -(AdSize.getWidthPixels() / 2 - height / 2));
                    } else if (AdView.getGravity(adView) == Gravity.TOP) {
                        ViewTransform.setTranslationY(this.adView, AdSize.getHeightPixels() / 2 - height / 2);
                        ViewTransform.setRotation(this.adView, 90);
                        ViewTransform.setTranslationX(this.adView, AdSize.getWidthPixels() / 2 - height / 2);
                    }
                } else if (AdLayout.orientation == 5) {
                    if (AdView.getGravity(adView) == Gravity.BOTTOM) {
                        ViewTransform.setTranslationY(this.adView, AdSize.getHeightPixels() / 2 - height / 2);
                        ViewTransform.setRotation(this.adView, -90);
                        ViewTransform.setTranslationX(this.adView, AdSize.getWidthPixels() / 2 - height / 2);
                    } else if (AdView.getGravity(adView) == Gravity.TOP) {
                        ViewTransform.setTranslationY(this.adView, AdSize.getHeightPixels() / 2 - height / 2);
                        ViewTransform.setRotation(this.adView, -90);
                        ViewTransform.setTranslationX(this.adView, -(AdSize.getWidthPixels() / 2 - height / 2));
                    }
                }
            }

            AdData data = AdStrategy.getInstance().getAdData("banner", null, true);
            // The data is cleared to null when AdConfig closes this ad, so nothing is attached
            // below.
            AdView.setAdData(adView, data != null && AdConfig.getInstance().isAdOpen("banner", null, data) ? data : null);
            // When no data survives, only the trailing requestAd runs, so the next banner is
            // fetched whether or not one was shown.
            if (AdView.getAdData(adView) != null) {
                AdView.setAdapter(adView, AdSlotManager.adapters.get(AdView.getAdData(adView).name));
                if (AdView.getAdapter(adView) != null && AdView.getAdapter(adView).isReady()) {
                    View adViewContent = AdView.getAdapter(adView).getView();
                    // A ready adapter with no view triggers a new request and returns early, so
                    // the request at the end does not run a second time.
                    if (adViewContent == null) {
                        AdSlotManager.requestAd("banner");
                        return;
                    }
                    // Takes the adapter's name before the callbacks, so listeners see the network
                    // that actually serves.
                    AdView.getAdData(adView).name = AdView.getAdapter(adView).getName();
                    AdCallbacks.listener.onAdLoaded(AdView.getAdData(adView));
                    // Replaces the child only when it differs, so a repeat run with the same view
                    // does not re-add it.
                    if (adView.getChildCount() == 0 || adView.getChildAt(0) != adViewContent) {
                        adView.removeAllViews();
                        adView.addView(adViewContent);
                    }
                    AdCallbacks.listener.onAdShow(AdView.getAdData(adView));
                }
            }
            //请求下一条广告
            AdSlotManager.requestAd("banner");
        } catch (Exception ex) {
            AdLog.error("AdView loadNextAd e", ex);
        }
    }
}
