/*
 * Holds one static SDK ad listener whose load-success, no-fill and error callbacks do nothing
 * here; the slots call this field directly, so assigning a new listener redirects every slot's
 * events.
 */
package app.task;

import com.galrotix.sdk.AdListener;
import com.galrotix.sdk.ads.model.AdBase;

/**
 * The SDK's ad listener (SDKAgent.setAdListener replaces it). The slots report here: a fill is
 * onAdLoaded, no fill onAdNoFound, a show onAdShow, a finished video onAdLoadSucceeded.
 */
public class AdCallbacks {
    public static AdListener listener = new AdListener() {
        @Override
        public void onAdLoadSucceeded(AdBase adBase) {
        }

        @Override
        public void onAdNoFound(AdBase adBase) {
        }

        @Override
        public void onAdError(AdBase adBase, String msg, Exception e) {
        }
    };
}
