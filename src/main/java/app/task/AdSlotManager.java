/*
 * Keeps four static maps of slots, one per ad type, each keyed by network name, and routes
 * type-based queries to them. init must run after AdStrategy has parsed its data: it clears and
 * refills the maps, adds a self slot where a type lacks one, hands the "fbidding" interstitial
 * slot to bidding and starts loading. getPricedAds and requestAd then work over whatever init
 * built.
 */
package app.task;

import com.facebook.ads.NativeAd;
import com.galrotix.sdk.ads.common.AdSize;
import com.galrotix.sdk.ads.model.AdData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform mediation: one slot per network and ad type, keyed by network name, built from what
 * AdStrategy parsed (init, after AdConfig.parseConfig) and always with a "fine_adboost" slot for
 * interstitial, native and banner.
 */
public class AdSlotManager {
    public static Map<String, InterstitialSlot> interstitialSlots = new HashMap<String, InterstitialSlot>();
    public static Map<String, NativeSlot> nativeSlots = new HashMap<String, NativeSlot>();
    public static Map<String, BannerSlot> bannerSlots = new HashMap<String, BannerSlot>();
    public static Map<String, VideoSlot> videoSlots = new HashMap<String, VideoSlot>();
    /** The banner adapters: the banner slots. */
    public static Map<String, BannerSlot> adapters = bannerSlots;
    /** Facebook's native ad, once loaded. */
    public static NativeAd nativeAd;

    /** Rebuilds the slots from AdStrategy's parsed ad data and loads them. */
    public static void init() {
        AdSize.init(AppContext.mApp);
        interstitialSlots.clear();
        nativeSlots.clear();
        // Cleared in place rather than replaced, so the adapters field, which is this same map
        // object, stays in step.
        bannerSlots.clear();
        videoSlots.clear();
        nativeAd = null;
        // The map key is used as the ad type, so an entry whose key is not one of the four types
        // adds no slot.
        for (Map.Entry<String, List<AdData>> entry : AdStrategy.getInstance().adDataMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (AdData data : entry.getValue()) {
                addSlot(entry.getKey(), data);
            }
        }
        for (String type : new String[]{"interstitial", "native", "banner"}) {
            // Skipped when the data already supplied a self slot, so a configured one is not
            // overwritten.
            if (!slotsOf(type).containsKey(AdSlot.SELF)) {
                addSlot(type, new AdData(type, AdSlot.SELF));
            }
        }
        // Passes null when no fbidding interstitial was configured.
        FacebookBiddingManager.getInstance().setSlot(interstitialSlots.get("fbidding"));
        for (String type : new String[]{"interstitial", "native", "banner", "video"}) {
            requestAd(type);
        }
    }

    private static void addSlot(String type, AdData data) {
        if ("interstitial".equals(type)) {
            // A second AdData with the same name replaces the earlier slot.
            interstitialSlots.put(data.name, new InterstitialSlot(data));
        } else if ("native".equals(type)) {
            nativeSlots.put(data.name, new NativeSlot(data));
            // While offline, the native slot is still registered, but the network's own native
            // object is not loaded.
            if (!AdConstants.networkAvailable) {
                return;
            }
            // the networks whose native objects getCustomAdData hands out
            if ("facebook".equals(data.name)) {
                FacebookAdManager.getInstance().load(data.adId);
            } else if ("admob".equals(data.name) || "adnative".equals(data.name)) {
                AdmobAdManager.getInstance().load(data.adId);
            } else if ("batmobi".equals(data.name)) {
                BatmobiAdManager.getInstance().load(data.adId);
            }
        } else if ("banner".equals(type)) {
            bannerSlots.put(data.name, new BannerSlot(data));
        } else if ("video".equals(type)) {
            videoSlots.put(data.name, new VideoSlot(data));
        }
    }

    private static Map<String, ? extends AdSlot> slotsOf(String type) {
        if ("interstitial".equals(type)) {
            return interstitialSlots;
        } else if ("native".equals(type)) {
            return nativeSlots;
        } else if ("banner".equals(type)) {
            return bannerSlots;
        } else if ("video".equals(type)) {
            return videoSlots;
        }
        // An unknown type gets a fresh empty map, so callers iterate over nothing.
        return new HashMap<String, AdSlot>();
    }

    /** The slots of the type with an ad loaded now; never null. */
    public static List<PricedAd> getPricedAds(String type, String page) {
        List<PricedAd> list = new ArrayList<PricedAd>();
        for (AdSlot slot : slotsOf(type).values()) {
            // Interstitial slots decide readiness per page; the other types ignore the page.
            boolean ready = slot instanceof InterstitialSlot ? ((InterstitialSlot) slot).isReady(page) : slot.isReady();
            if (ready) {
                list.add(slot);
            }
        }
        return list;
    }

    /** Loads the next ad of every slot of the type that has none; the bidding slot loads on demand. */
    public static void requestAd(String type) {
        if (!AdConstants.networkAvailable) {
            return;
        }
        for (AdSlot slot : slotsOf(type).values()) {
            // Ready slots are skipped so a loaded ad is kept. The early return above matters,
            // because offline isReady is false for every slot and all of them would reload.
            if (!slot.isReady() && !"fbidding".equals(slot.getName())) {
                slot.load();
            }
        }
    }
}
