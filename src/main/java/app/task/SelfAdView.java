/*
 * Builds a native or banner ad view from ad data supplied by AdManager and reports the outcome to
 * a SelfAdListener. Callers set the style and listener before load, because buildView chooses its
 * path from adStyle. load checks the network and AdManager, then buildView inflates a layout,
 * binds the title, description and image, and gives the action button a randomly chosen label.
 * When a listener exists, buildView then posts PostShowRunnable on AppContext.handler. Both the
 * container and the action button get a ContainerClickListener for this view. handleClick opens
 * the ad through ClickHandler, and trackImpression logs a show.
 */
package app.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotix.sdk.R;
import com.galrotix.sdk.adboost.AdError;
import com.galrotix.sdk.adboost.model.SelfAdData;
import com.galrotix.sdk.adboost.model.SelfImageInfo;

import java.util.Random;

public class SelfAdView implements AdInterface {

    /**
     * Assigned whenever buildView inflates a layout, including the native path that afterwards
     * reports NO_FILL.
     */
    View adView;

    private TextView titleView;
    private TextView descView;
    private TextView actionView;
    private ImageView iconView;
    private Context context;
    private AdStyle adStyle;
    
    /**
     * Optional. Each callback is skipped when it is null, and without it buildView posts no
     * PostShowRunnable.
     */
    SelfAdListener adListener;
    /**
     * Ad picked by buildView. Its res field is rewritten to the shown image (the main image URL
     * for native, the icon for banner), and click and show reports send that value.
     */
    private SelfAdData adData;

    public void setStyle(AdStyle adStyle) {
        this.adStyle = adStyle;
    }

    public void setListener(SelfAdListener listener) {
        this.adListener = listener;
    }

    /**
     * Reports NETWORK_ERROR when offline and NO_FILL when canLoad fails. canLoad checks the banner
     * ad type for every style, so the native path can still end in NO_FILL later, inside
     * buildView.
     */
    public void load(Context context) {
        this.context = context;
        if (!AdConstants.networkAvailable) {
            if (adListener != null) {
                adListener.onAdError(this, AdError.NETWORK_ERROR);
            }
        } else if (canLoad()) {
            buildView();
        } else {
            if (adListener != null) {
                adListener.onAdError(this, AdError.NO_FILL);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void buildView() {
        if (adStyle == AdStyle.NATIVE) {
            ConfigItem nativeConfig = AdConfig.getInstance().getConfig("native");
            // Stays -1 unless the config names style "n1". Because of the fallback below, every
            // case ends up using galrotix_native_1.
            int adLayout = -1;
            if (nativeConfig != null) {
                switch (nativeConfig.getStyle()) {
                    case "n1":
                        adLayout = R.layout.galrotix_native_1;
                        break;
                }
            }
            if (adLayout == -1) {
                adLayout = R.layout.galrotix_native_1;
            }
            LayoutInflater inflater = (LayoutInflater) AppContext.mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adView = inflater.inflate(adLayout, null);

            // Inflating with a null parent drops the root's layout params, so MATCH_PARENT on both
            // axes is set here by hand.
            ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(vlp);
            // A native ad is usable only if it has an image of type "l". Without one, the load
            // ends in NO_FILL and no show is posted.
            adData = AdManager.getAdData(AdConstants.AD_TYPE_NATIVE, null);
            SelfImageInfo mainImage = null;
            boolean canShow = true;
            if (adData != null) {
                mainImage = adData.getRandomImageByType("l");
                if (mainImage == null) {
                    canShow = false;
                }
            } else {
                canShow = false;
            }

            if (!canShow) {
                if (adListener != null) {
                    adListener.onAdError(this, AdError.NO_FILL);
                }
                return;
            }

            TextView title = (TextView) adView.findViewById(R.id.galrotix_adTitle);
            TextView desc = (TextView) adView.findViewById(R.id.galrotix_adDesc);
            ImageView media = (ImageView) adView.findViewById(R.id.galrotix_adMedia);
            TextView callToAction = (TextView) adView.findViewById(R.id.galrotix_adAction);
            if (title != null) {
                title.setText(adData.title);
            }
            if (desc != null) {
                desc.setText(adData.sdesc);
            }
            // Records the chosen image as res and loads it from the resource host into the media
            // view.
            if (media != null && adData != null && mainImage != null) {
                adData.res = mainImage.imgurl;
                ImageLoader.getInstance().load(AdConstants.buildUrl(AdConstants.resourceHost, mainImage.imgurl), media);
            }
            if (callToAction != null) {
                // nextInt(2) returns 0 or 1, so each of the two action labels appears with equal
                // odds.
                Random r = new Random();
                int v = r.nextInt(2);
                if (v == 0) {
                    callToAction.setText(R.string.galrotix_play_now);
                } else {
                    callToAction.setText(R.string.galrotix_start_now);
                }
                callToAction.setOnClickListener(new ContainerClickListener(this));
            }
            // The whole card is clickable too, so a tap anywhere is handled like a tap on the
            // action button.
            adView.setOnClickListener(new ContainerClickListener(this));
        } else {
            // Any style other than NATIVE, including a null style, takes the banner path and asks
            // AdManager for a banner ad.
            adData = AdManager.getAdData(AdConstants.AD_TYPE_BANNER, null);
            if (adData == null) {
                if (adListener != null) {
                    adListener.onAdError(this, AdError.NO_FILL);
                }
                return;
            }
            ConfigItem bannerConfig = AdConfig.getInstance().getConfig("banner");
            int adLayout = -1;
            if (bannerConfig != null) {
                switch (bannerConfig.getStyle()) {
                    case "b1":
                        adLayout = R.layout.galrotix_banner_1;
                        break;
                }
            }
            if (adLayout == -1) {
                adLayout = R.layout.galrotix_banner_1;
            }
            adView = View.inflate(context, adLayout, null);
            iconView = (ImageView) adView.findViewById(R.id.galrotix_adIcon);
            titleView = (TextView) adView.findViewById(R.id.galrotix_adTitle);
            descView = (TextView) adView.findViewById(R.id.galrotix_adDesc);
            actionView = (TextView) adView.findViewById(R.id.galrotix_adAction);
            try {
                if (iconView != null) {
                    adData.res = adData.icon;
                    ImageLoader.getInstance().load(adData.iconurl, iconView);
                    // The cast expects the icon to sit in a LinearLayout. A mismatch throws, and
                    // the catch below then leaves the title, description and action unbound.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
                    if (lp != null) {
                        // Sizes the icon as a square from the style height. For example, a height
                        // of 100 px gives a 20 px margin, an 80 px icon and 10 px on each side.
                        int buttonHeight = adStyle.getHeight(context);
                        int margin = (int) (buttonHeight * 0.2);
                        int iconSize = buttonHeight - margin;
                        lp.width = iconSize;
                        lp.height = iconSize;
                        lp.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);
                    }
                }
                if (titleView != null) {
                    titleView.setText(adData.title);
                }
                if (descView != null) {
                    descView.setText(adData.sdesc);
                }
                if (actionView != null) {
                    Random r = new Random();
                    int v = r.nextInt(2);
                    if (v == 0) {
                        actionView.setText(R.string.galrotix_play_now);
                    } else {
                        actionView.setText(R.string.galrotix_start_now);
                    }
                    actionView.setOnClickListener(new ContainerClickListener(this));
                }
                adView.setOnClickListener(new ContainerClickListener(this));
            } catch (Exception e) {
                AdLog.error("loadad e ", e);
            }
        }

        // Posting instead of calling directly means the show runs on the handler's thread after
        // buildView returns. This happens on both paths unless they returned early, even after the
        // banner catch.
        if (adListener != null) {
            AppContext.handler.post(new PostShowRunnable(this));
        }
    }

    /**
     * Logs the show and resets res to the icon before reporting, so impression reports carry the
     * icon even for native ads. The report is sent only when DebugFlags.enabled is true.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void trackImpression() {
        if (adData != null) {
            try {
                AdLog.logAd(AdConstants.SDK_TAG, AdConstants.AD_TYPE_BANNER, null, "show==>" + adData.pkgname);
                adData.res = adData.icon;
                if (DebugFlags.enabled) {
                    ReportHelper.report(AdConstants.AD_TYPE_BANNER, adData.res, ReportHelper.showEvent, null, adData.pkgname);
                }
            } catch (Exception e) {
                AdLog.logException(e);
            }
        }
    }

    /**
     * Static check against AdManager for a banner ad, used by load before any view is built.
     */
    public static boolean canLoad() {
        return AdManager.hasAd(AdConstants.AD_TYPE_BANNER, null);
    }

    /**
     * Does nothing until buildView has set adData. Otherwise it logs, hands the ad to ClickHandler
     * with the context from load, and notifies the listener. It then reports the click with the
     * current res when DebugFlags.enabled is true.
     */
    final void handleClick() {
        if (adData != null) {
            AdLog.logAd(AdConstants.SDK_TAG, AdConstants.AD_TYPE_BANNER, null, "click==>" + adData.pkgname);
            ClickHandler.handle(context, adData, AdConstants.AD_TYPE_BANNER);
            if (adListener != null) {
                adListener.onAdClicked(this);
            }
            if (DebugFlags.enabled) {
                ReportHelper.report(AdConstants.AD_TYPE_BANNER, adData.res, ReportHelper.clickEvent, null, adData.pkgname);
            }
        }
    }
}
