/*
 * Reads the stored app data JSON on every call and builds SelfAdData objects for the ads whose
 * comma-separated adtype list names the requested type. getAdData picks one of those at random,
 * and hasAd only checks that the list is not empty. Nothing is cached, so every call parses the
 * whole stored string again; the page argument is not consulted.
 */
package app.task;

import android.text.TextUtils;

import com.galrotix.sdk.adboost.model.SelfAdData;
import com.galrotix.sdk.adboost.model.SelfImageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The SDK's own ("adboost") ad inventory: cfg.selfads of the stored "last_app_data", each entry
 * serving the types of its "adtype" list.
 */
public class AdManager {

    public static SelfAdData getAdData(String type, String page) {
        List<SelfAdData> list = getAdList(type);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(RandomUtil.nextInt(list.size()));
    }

    public static boolean hasAd(String type, String page) {
        return !getAdList(type).isEmpty();
    }

    /** Every ad of the inventory that serves the type; empty when there is none or no data. */
    public static List<SelfAdData> getAdList(String type) {
        List<SelfAdData> list = new ArrayList<SelfAdData>();
        try {
            String appData = AppContext.storage.getString("last_app_data");
            if (TextUtils.isEmpty(appData)) {
                return list;
            }
            JSONObject cfg = new JSONObject(appData).optJSONObject("cfg");
            JSONArray ads = cfg == null ? null : cfg.optJSONArray("selfads");
            if (ads == null) {
                return list;
            }
            for (int i = 0; i < ads.length(); i++) {
                JSONObject obj = ads.getJSONObject(i);
                // Each part must match exactly and is not trimmed: adtype "banner, native" matches
                // "banner" but not "native", because the second part keeps its leading space. A
                // missing adtype gives "", which matches only an empty type.
                if (!Arrays.asList(obj.optString("adtype").split(",")).contains(type)) {
                    continue;
                }
                SelfAdData data = new SelfAdData();
                data.title = obj.optString("title");
                data.sdesc = obj.optString("sdesc");
                data.icon = obj.optString("icon");
                // A relative iconurl is joined to the resource host and an absolute one is kept; a
                // missing one yields the host followed by "/".
                data.iconurl = AdConstants.buildUrl(AdConstants.resourceHost, obj.optString("iconurl"));
                data.pkgname = obj.optString("pkgname");
                JSONObject images = obj.optJSONObject("images");
                if (images != null) {
                    Iterator<String> keys = images.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Each images key maps to an array of URL strings; getJSONArray throws
                        // when a value is not an array, which ends the whole parse.
                        JSONArray paths = images.getJSONArray(key);
                        List<SelfImageInfo> infos = new ArrayList<SelfImageInfo>();
                        for (int j = 0; j < paths.length(); j++) {
                            SelfImageInfo info = new SelfImageInfo();
                            info.imgurl = paths.getString(j);
                            infos.add(info);
                        }
                        data.images.put(key, infos);
                    }
                }
                list.add(data);
            }
        } catch (Exception e) {
            // On any failure the ads collected so far are still returned, not an empty list.
            AdLog.error("self ads parse error", e);
        }
        return list;
    }
}
