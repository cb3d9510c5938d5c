/*
 * Parses an ad JSON node into per-type rule lists and answers which ad network to show for a type
 * and page, all through one shared instance. parseConfig must run first: it stores base, level and
 * layer rules, builds adDataMap with placement ids and layer price lists, and gathers network app
 * ids that persistIds writes to AppContext.storage. getAdData advances a per-type order counter,
 * then either tries a self ad or walks layer and base rules through order, price, weighted-draw
 * and fill steps. Each of those steps is checked against the priced ads AdSlotManager reports.
 * Limit, ratio and custom native lookups read the same state.
 */
package app.task;

import android.text.TextUtils;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.mnt.Ad;
import com.galrotix.sdk.ads.model.AdData;
import com.galrotix.sdk.ads.model.CustomAdData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告策略
 */


public class AdStrategy {
    //单例对象
    private static AdStrategy instance = new AdStrategy();
    //基础策略
    private Map<String, List<AdItem>> baseStrategies = new HashMap<>();
    //级别策略
    private Map<String, List<AdItem>> levelStrategies = new HashMap<>();
    //分层策略
    private Map<String, List<AdItem>> layerStrategies = new HashMap<>();
    //各类型广告的广告位ID
    private JSONObject placementIds = new JSONObject();
    //各类型分层广告的层次ID
    private JSONObject layerIds = new JSONObject();
    //各类型广告的广告ID
    public Map<String, List<AdData>> adDataMap = new HashMap<>();
    //当前广告顺序
    private Map<String, Integer> orderCounts = new HashMap<>();
    //插屏延迟配置
    public BaseRule baseRule;
    //定制点击事件
    private ClickControl interstitialClickCtrl;
    /**
     * Set at most once, from the first native "click" rule that selectIndex chooses; later configs
     * leave it as it is. Only its clickCtrl map is filled, from a "key:value,..." string.
     */
    private ClickControl nativeClickCtrl;
    //限制
    public int showCount;//已显示广告数量
    /**
     * Read by getPriorityAdType and getAdTypeByRatio, where 0 (the default) counts as no
     * interstitial cap. Set from a gift "before" value of the form "interstitial:N", so
     * "interstitial:400" gives 400.
     */
    private int interstitialLimit;//个数限制
    /**
     * Set from a gift "before" value of the form "video:N"; 0 means no video cap. One "before"
     * string has one prefix, so a single parse sets only one of the two limits.
     */
    private int videoLimit;//个数限制
    /**
     * Ratio string "videoWeight:interstitialWeight", e.g. "1:3", copied from the chosen gift
     * rule's "video" field. getAdTypeByRatio and isAdTypeEnabled parse it on each call.
     */
    private String videoRatio;//插屏和视频比例
    //DU相关ID
    private String duInterstitialId = "";
    /**
     * Grows across parses: applyAdIds appends ",id" for each new native id, so ids A then B give
     * ",A,B" with a leading comma. An id already contained as a substring is not added again.
     */
    private String duNativeIds = "";
    /**
     * Overwritten by every video entry named "duapps", so the last one parsed wins, even when its
     * id is empty.
     */
    private String duVideoIds = "";
    //mobvista相关ID
    private String mobvistaAppKey = "";
    /**
     * Filled together with mobvistaAppKey from the first two '_' parts of an adId that has at
     * least three parts; each qualifying entry overwrites the previous pair.
     */
    private String mobvistaAppId = "";
    //batmobi相关ID
    private String batmobiAppKey = "";
    //adcolony相关ID
    private String adcolonyAppId = "";
    /**
     * Comma-terminated list built by applyAdIds: zones Z1 then Z2 give "Z1,Z2,". persistIds stores
     * it under the key "adcolonyZoneId".
     */
    private String adcolonyZoneIds = "";
    //axnative ID
    private String adxmiAppId = "";
    /**
     * Paired with adxmiAppId: both are written together only while either one is still empty, so
     * the first qualifying entry keeps them.
     */
    private String adxmiAppSecret = "";
    //inneractive ID
    private String innerActiveAppId = "";

    //私有构造Private Constructor
    private AdStrategy() {
    }

    //公有方法
    public static AdStrategy getInstance() {
        // Created eagerly at class load; every caller shares its rule maps, order counters and id
        // fields, so what parseConfig stores is what every lookup reads.
        return instance;
    }

    //解析广告配置(ParseConfig)
    public void parseConfig(JSONObject adData) {
        //判断参数(Judge the param)
        // A null node only logs, and all previously parsed strategies and ids stay as they were.
        if (adData == null) {
            AdLog.warn("config of ad node is not found!");
        } else {
            AdLog.info("adtest tid=" + adData.optString("tid") + ",tname=" + adData.optString("tname"));//调试测试
            //解析应用和广告位和层次(parse appid and placementid and layerid)
            //AdData 应用ID和广告位维护关系
            this.placementIds = adData.optJSONObject("id");
            // Replaced on every call, unlike layerIds, which keeps its previous object when the
            // new node has no "layerid" key.
            if (adData.has("layerid")) {
                this.layerIds = adData.optJSONObject("layerid");
            }
            //查找策略(base level layes)
            JSONObject typeStrategy = adData.optJSONObject("strategy");
            // Without a "strategy" object nothing below runs, persistIds included, so the maps and
            // stored network ids stay as they were.
            if (typeStrategy != null) {
                Iterator<String> keys = typeStrategy.keys();
                while (keys.hasNext()) {
                    //base level layer
                    String type = keys.next();
                    // Each type key is parsed inside its own try: an exception logs and moves on
                    // to the next type, and that type's maps keep their old values when the puts
                    // below had not yet run.
                    try {
                        JSONObject strategy = typeStrategy.optJSONObject(type);
                        if (strategy != null) {
                            //base strategy
                            JSONArray baseConfig = strategy.optJSONArray("base");
                            //level strategy
                            JSONArray levelConfig = strategy.optJSONArray("level");
                            //layer strategy
                            JSONArray layerConfig = strategy.optJSONArray("layer");
                            //delay
                            if ("interstitial".equals(type)) {
                                // Only the interstitial strategy carries delay, gift and click
                                // sections; they set baseRule, the show limits, the ratio and the
                                // interstitial click control. They run before the base list is
                                // parsed, so an exception thrown here also skips this type's
                                // rules.
                                parseDelayConfig(strategy.optJSONArray("delay"));
                                parseLimitConfig(strategy.optJSONArray("gift"));
                                parseInterstitialClick(strategy.optJSONArray("click"));
                            }
                            if ("native".equals(type)) {
                                // Native strategies only carry a click section, read into
                                // nativeClickCtrl.
                                parseNativeClick(strategy.optJSONArray("click"));
                            }
                            // Each list is parsed and then narrowed with
                            // ExpressionEvaluator.filterByCondition against the type; only rules
                            // that survive the filter reach the strategy maps.
                            List<AdItem> baseList = parseBaseList(baseConfig);
                            //过滤
                            baseList = ExpressionEvaluator.filterByCondition(baseList, type);
                            List<AdItem> levelList = parseLevelList(levelConfig);
                            //过滤
                            levelList = ExpressionEvaluator.filterByCondition(levelList, type);
                            List<AdItem> layerList = parseLayerList(layerConfig);
                            //过滤
                            layerList = ExpressionEvaluator.filterByCondition(layerList, type);
                            // A type whose base and layer lists are both empty after filtering is
                            // skipped without touching the maps, so rules stored for it by an
                            // earlier call stay in force. A type that has only level rules is
                            // skipped the same way.
                            if (baseList.size() == 0 && layerList.size() == 0) {
                                continue;
                            } else {
                                //填充base和level和layer
                                baseStrategies.put(type, baseList);
                                levelStrategies.put(type, levelList);
                                layerStrategies.put(type, layerList);
                                //填充AdData - base类型
                                List<AdData> adDataList = buildAdDataList(baseList, type);
                                //填充AdData - adIds(填充Base里的广告类型和层次广告类型)
                                adDataList = fillLayerAdData(layerList, adDataList, type);
                                // Base rules are resolved first and layer groups only add names
                                // not yet present, so a network named in both keeps its base-built
                                // entry. If either build throws, the stored value is null, which
                                // hasAdNamed skips.
                                adDataMap.put(type, adDataList);
                            }
                        }
                    } catch (Exception e) {
                        AdLog.error("Receive opt data Error!!!", e);
                    }
                }
                //list of id persist
                this.persistIds();
            }
        }
    }

    /**
     * Writes each collected network id to AppContext.storage and skips empty ones, so a blank
     * field never erases a stored value. The fields accumulate across parses because applyAdIds
     * only appends to them or fills them.
     */
    private void persistIds() {
        //DU
        if (!TextUtils.isEmpty(duInterstitialId)) {
            AdLog.info("set duInterstitialId==>" + duInterstitialId);
            AppContext.storage.put("duInterstitialId", duInterstitialId);
        }
        if (!TextUtils.isEmpty(duNativeIds)) {
            AdLog.info("set duNativeIds==>" + duNativeIds);
            AppContext.storage.put("duNativeIds", duNativeIds);
        }
        if (!TextUtils.isEmpty(duVideoIds)) {
            AdLog.info("set duVideoIds==>" + duVideoIds);
            AppContext.storage.put("duVideoIds", duVideoIds);
        }
        //mobvistaAppKey
        if (!TextUtils.isEmpty(mobvistaAppKey)) {
            AdLog.info("set mobvistaAppKey==>" + mobvistaAppKey);
            AppContext.storage.put("mobvistaAppKey", mobvistaAppKey);
        }
        //mobvistaAppId
        if (!TextUtils.isEmpty(mobvistaAppId)) {
            AdLog.info("set mobvistaAppId==>" + mobvistaAppId);
            AppContext.storage.put("mobvistaAppId", mobvistaAppId);
        }
        //adcolonyAppId
        if (!TextUtils.isEmpty(adcolonyAppId)) {
            AdLog.info("set adcolonyAppId==>" + adcolonyAppId);
            AppContext.storage.put("adcolonyAppId", adcolonyAppId);
        }
        //adcolonyZoneIds
        if (!TextUtils.isEmpty(adcolonyZoneIds)) {
            AdLog.info("set adcolonyZoneId==>" + adcolonyZoneIds);
            // The zone list goes under the singular key "adcolonyZoneId", which is the key readers
            // of storage must use.
            AppContext.storage.put("adcolonyZoneId", adcolonyZoneIds);
        }
        //batmobiAppkey
        if (!TextUtils.isEmpty(batmobiAppKey)) {
            AdLog.info("set batmobiAppKey==>" + batmobiAppKey);
            AppContext.storage.put("batmobiAppKey", batmobiAppKey);
        }
        //axnative adxmiAppId
        if (!TextUtils.isEmpty(adxmiAppId)) {
            AdLog.info("set adxmiAppID==>" + adxmiAppId);
            AppContext.storage.put("adxmiAppID", adxmiAppId);
        }
        //axnative adxmiAppSecret (value is not logged)
        if (!TextUtils.isEmpty(adxmiAppSecret)) {
            AdLog.info("set adxmiAppSecret");
            AppContext.storage.put("adxmiAppSecret", adxmiAppSecret);
        }
        //innerActiveAppId
        if (!TextUtils.isEmpty(innerActiveAppId)) {
            AdLog.info("set innerActiveAppID==>" + innerActiveAppId);
            AppContext.storage.put("innerActiveAppID", innerActiveAppId);
        }
    }

    //填充adData
    private void applyAdIds(AdData adData) {
        // Called once for each AdData built from base or layer rules. It copies parts of the adId
        // into this class's network id fields and AdLayout's static ids, which persistIds later
        // writes out. The adId is split on '_', and each network needs a minimum number of parts
        // before anything is taken.
        if (adData == null) return;
        //nvungle
        if ("nvungle".equals(adData.name) && !TextUtils.isEmpty(adData.adId)) {
            // For "nvungle", an adId "APP_PLACEMENT" sets AdLayout.appId to APP only when no app
            // id is set yet, while the per-type placement is overwritten each time. Types other
            // than interstitial and video are ignored.
            if ("interstitial".equals(adData.type)) {
                String[] ids = adData.adId.split("_");
                if (ids.length >= 2) {
                    if (TextUtils.isEmpty(AdLayout.appId)) {
                        AdLayout.appId = ids[0];
                    }
                    AdLayout.adIdsByType.put("interstitial", ids[1]);
                }
            } else if ("video".equals(adData.type)) {
                String[] ids = adData.adId.split("_");
                if (ids.length >= 2) {
                    if (TextUtils.isEmpty(AdLayout.appId)) {
                        AdLayout.appId = ids[0];
                    }
                    AdLayout.adIdsByType.put("video", ids[1]);
                }
            }
        }
        //mobvista
        if ("mobvista".equals(adData.name) && !TextUtils.isEmpty(adData.adId)) {
            // Needs at least three parts: "K_I_X" gives key K and id I, and the third part is not
            // read here.
            String[] ids = adData.adId.split("_");
            if (ids.length >= 3) {
                mobvistaAppKey = ids[0];
                mobvistaAppId = ids[1];
            }
        }
        //batmobi
        if ("batmobi".equals(adData.name) && !TextUtils.isEmpty(adData.adId)) {
            String[] ids = adData.adId.split("_");
            // Also needs at least three parts, but only the first is kept, as the app key.
            if (ids.length >= 3) {
                batmobiAppKey = ids[0];
            }
        }
        //adcolony - adId like as 'APP_ZONE'
        if ("adcolony".equals(adData.name) && !TextUtils.isEmpty(adData.adId)) {
            String[] ids = adData.adId.split("_");
            if (ids.length >= 2) {
                adcolonyAppId = ids[0];
                // contains is a substring test on the joined list, so a zone whose text already
                // appears anywhere in it is not appended again.
                if (!adcolonyZoneIds.contains(ids[1])) {
                    adcolonyZoneIds += ids[1] + ",";
                }
            }
        }
        //duapps
        if ("duapps".equals(adData.name)) {
            // Unlike the other branches, this one does not check the adId for emptiness; an empty
            // interstitial or video id still replaces the stored one, and persistIds then skips
            // writing it.
            if ("interstitial".equals(adData.type)) {
                duInterstitialId = adData.adId;
            } else if ("native".equals(adData.type)) {
                if (!TextUtils.isEmpty(adData.adId) && !duNativeIds.contains(adData.adId)) {
                    duNativeIds += "," + adData.adId;
                }
            } else if ("video".equals(adData.type)) {
                duVideoIds = adData.adId;
            }
        }
        //dunative
        if ("dunative".equals(adData.name) && !TextUtils.isEmpty(adData.adId)) {
            if (!duNativeIds.contains(adData.adId)) {
                duNativeIds += "," + adData.adId;
            }
        }
        //adxmi
        if ("adxmi".equals(adData.name) && !TextUtils.isEmpty(adData.adId)) {
            String[] ids = adData.adId.split("_");
            if (ids.length >= 3) {
                // The adxmi and axnative entries share one id pair: "A_S_X" fills app id A and
                // secret S only while either is still empty.
                if (TextUtils.isEmpty(adxmiAppId) || TextUtils.isEmpty(adxmiAppSecret)) {
                    adxmiAppId = ids[0];
                    adxmiAppSecret = ids[1];
                }
            }
        }
        //axnative
        if ("axnative".equals(adData.name) && !TextUtils.isEmpty(adData.adId)) {
            String[] ids = adData.adId.split("_");
            if (ids.length >= 3) {
                if (TextUtils.isEmpty(adxmiAppId) || TextUtils.isEmpty(adxmiAppSecret)) {
                    adxmiAppId = ids[0];
                    adxmiAppSecret = ids[1];
                }
            }
        }
        //inneractive
        if ("inneractive".equals(adData.name) && !TextUtils.isEmpty(adData.adId)) {
            String[] ids = adData.adId.split("_");
            // Only the first inneractive entry with at least two parts sets the app id; later
            // entries leave it unchanged.
            if (ids.length >= 2 && TextUtils.isEmpty(innerActiveAppId)) {
                innerActiveAppId = ids[0];
            }
        }
    }
    //解析（Parse）
	/*
     * "delay":[{"condition":"","priority":1,"posweight":"","delaytime":"","delaytype":"","startpos":""}
	 */

    private void parseDelayConfig(JSONArray jsonArray) {
        // Builds candidate rules from the "delay" array, lets ExpressionEvaluator.selectIndex pick
        // one and writes its maps into baseRule. The id, url, path and token fields of
        // AdSlotConfig are reused to hold posweight, delaytime, delaytype and startpos. baseRule
        // is created once and kept, so its earlier values survive when no rule is chosen.
        if (baseRule == null) {
            baseRule = new BaseRule();
        }
        List<AdItem> list = new ArrayList<AdItem>();
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A JSONException ends the loop; items read before it stay in the list and can
                    // still be selected.
                    JSONObject item = (JSONObject) jsonArray.get(i);
                    AdSlotConfig adConfig = new AdSlotConfig();
                    adConfig.condition = item.optString("condition");
                    adConfig.priority = item.optInt("priority", 1);//defalt =  1
                    adConfig.id = item.optString("posweight");//位置权重
                    adConfig.url = item.optString("delaytime");//延迟时间
                    adConfig.path = item.optString("delaytype");//延迟类型
                    adConfig.token = item.optString("startpos");//开始位置
                    list.add(adConfig);
                }
            } catch (JSONException e) {
                AdLog.error(e);
            }
        }
        // -1 means no rule was chosen, as with an empty list, and baseRule is then left untouched.
        int index = ExpressionEvaluator.selectIndex(list, null, null, null);
        if (index != -1) {
            AdSlotConfig item = (AdSlotConfig) list.get(index);
            baseRule.posWeights = parseKeyValueMap(item.id, ",");
            baseRule.delayTimes = parseKeyValueMap(item.url, ",");
            baseRule.delayTypes = parseKeyValueMap(item.path, ",");
            if (!TextUtils.isEmpty(item.token)) {
                // startpos has the form "word:number": "before:3" sets delayBefore true and
                // startPosition 3, while "after:2" sets false and 2. Any other part count is
                // ignored; a non-numeric number throws out to parseConfig's per-type catch.
                String[] parts = item.token.split(":");
                if (parts != null && parts.length == 2) {
                    baseRule.delayBefore = item.token.contains("before");
                    baseRule.startPosition = Integer.parseInt(parts[1]);
                }
            }
        }
    }

    /**
     * Same selection as parseDelayConfig, over "click" entries: hideclose, clickctrl and action go
     * into the name, label and value fields of AdExtraConfig. The control is only built while none
     * exists, so the first selected config is kept for the life of the instance and later parses
     * cannot change it.
     */
    private void parseInterstitialClick(JSONArray jsonArray) {
        List<AdItem> list = new ArrayList<AdItem>();
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = (JSONObject) jsonArray.get(i);
                    AdExtraConfig adConfig = new AdExtraConfig();
                    adConfig.condition = item.optString("condition");
                    adConfig.priority = item.optInt("priority", 1);//defalt =  1
                    adConfig.name = item.optString("hideclose");
                    adConfig.label = item.optString("clickctrl");
                    adConfig.value = item.optString("action");
                    list.add(adConfig);
                }
            } catch (JSONException e) {
                AdLog.error(e);
            }
        }
        int index = ExpressionEvaluator.selectIndex(list, null, null, null);
        if (index != -1) {
            if (interstitialClickCtrl == null) {
                interstitialClickCtrl = new ClickControl();
                AdExtraConfig item = (AdExtraConfig) list.get(index);
                interstitialClickCtrl.clickCtrl = parseKeyValueMap(item.label, ",");
                interstitialClickCtrl.hideClose = parseKeyValueMap(item.name, ",");
                interstitialClickCtrl.action = parseKeyValueMap(item.value, ",");
            }
        }
    }

    /**
     * Native variant of the click parse: only clickctrl is read, and nativeClickCtrl is likewise
     * built only once.
     */
    private void parseNativeClick(JSONArray jsonArray) {
        List<AdItem> list = new ArrayList<AdItem>();
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = (JSONObject) jsonArray.get(i);
                    AdExtraConfig adConfig = new AdExtraConfig();
                    adConfig.condition = item.optString("condition");
                    adConfig.priority = item.optInt("priority", 1);//defalt =  1
                    adConfig.label = item.optString("clickctrl");
                    list.add(adConfig);
                }
            } catch (JSONException e) {
                AdLog.error(e);
            }
        }
        int index = ExpressionEvaluator.selectIndex(list, null, null, null);
        if (index != -1) {
            if (nativeClickCtrl == null) {
                nativeClickCtrl = new ClickControl();
                AdExtraConfig item = (AdExtraConfig) list.get(index);
                nativeClickCtrl.clickCtrl = parseKeyValueMap(item.label, ",");
            }
        }
    }

    /*
     * "gift":[{"condition":"", "priority":2,"before":"interstitial:400","video":"","ecpmlevel":""}
	 */
    private void parseLimitConfig(JSONArray jsonArray) {
        // The gift array is parsed with parseBaseList, so each entry is an AdRule whose before and
        // video fields carry the limit and the ratio. Selection uses selectIndex, as the other
        // sections do.
        List<AdItem> list = parseBaseList(jsonArray);
        if (list == null || list.size() <= 0) {
            return;
        }
        int index = ExpressionEvaluator.selectIndex(list, null, null, null);
        if (index != -1) {
            AdRule item = (AdRule) list.get(index);
            try {
                // A before value of "video:50" sets videoLimit to 50 and an unknown prefix sets
                // nothing. A bad number is swallowed by the empty catch, and videoRatio is still
                // assigned below.
                if (!TextUtils.isEmpty(item.before)) {
                    String[] parts = item.before.split(":");
                    if (parts != null && parts.length == 2) {
                        if ("interstitial".equals(parts[0])) {
                            interstitialLimit = Integer.parseInt(parts[1]);
                        } else if ("video".equals(parts[0])) {
                            videoLimit = Integer.parseInt(parts[1]);
                        }
                    }
                }
            } catch (Exception e) {
            }
            videoRatio = item.video;
        }
    }

    //return 1 indicates request interstitial 0 indicates request video , -1 indicates both of them is exceed the limit.
    public static int getPriorityAdType() {
        // Interstitial is checked first: with interstitialLimit 400 and showCount 10 the result is
        // 1, whatever the video limit is. A limit of 0 counts as unset, and once showCount reaches
        // a limit that type is no longer offered.
        if (getInstance().interstitialLimit > 0 && getInstance().interstitialLimit > getInstance().showCount) {
            return 1;
        } else if (getInstance().videoLimit > 0 && getInstance().videoLimit > getInstance().showCount) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Limits come first, as in getPriorityAdType; videoRatio only decides when both limits are
     * used up or unset. A weight of -1 on one side forces the other type, and when both weights
     * are 0 or less the result is -1. Otherwise a draw over the sum picks video with chance
     * videoWeight/sum: with "1:3", nextInt(4) gives 0 for video and 1 to 3 for interstitial. With
     * "0:3" the draw can never fall below 0, so the result is always 1.
     */
    public static int getAdTypeByRatio() {
        if (getInstance().interstitialLimit > 0 && getInstance().interstitialLimit > getInstance().showCount) {
            return 1;
        } else if (getInstance().videoLimit > 0 && getInstance().videoLimit > getInstance().showCount) {
            return 0;
        } else if (!TextUtils.isEmpty(getInstance().videoRatio)) {
            String[] parts = getInstance().videoRatio.split(":");
            if (parts != null && parts.length == 2) {
                int videoWeight = Integer.parseInt(parts[0]);
                int interstitialWeight = Integer.parseInt(parts[1]);
                if (videoWeight <= 0 && interstitialWeight <= 0) {
                    return -1;
                } else {
                    if (videoWeight == -1) {
                        return 1;
                    } else {
                        if (interstitialWeight == -1) {
                            return 0;
                        } else {
                            Random rand = new Random();
                            int num = rand.nextInt(videoWeight + interstitialWeight);
                            if (num < videoWeight) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A type counts as enabled when its side of videoRatio is positive, so "0:2" enables
     * interstitial only. Without a ratio, with a malformed one, or for any other type the result
     * is false, and the limits are not consulted.
     */
    public static boolean isAdTypeEnabled(String type) {
        if (!TextUtils.isEmpty(getInstance().videoRatio)) {
            String[] parts = getInstance().videoRatio.split(":");
            if (parts != null && parts.length == 2) {
                int videoWeight = Integer.parseInt(parts[0]);
                int interstitialWeight = Integer.parseInt(parts[1]);
                if ("video".equals(type)) {
                    return videoWeight > 0;
                } else if ("interstitial".equals(type)) {
                    return interstitialWeight > 0;
                }
            }
        }
        return false;
    }

    /**
     * Parses rule entries into AdRule objects, with priority defaulting to 1 and switch to 0. A
     * null array gives an empty list, and a JSONException keeps the entries read before it.
     * parseLimitConfig reuses it for the gift section.
     */
    private List<AdItem> parseBaseList(JSONArray jsonArray) {
        List<AdItem> list = new ArrayList<AdItem>();
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = (JSONObject) jsonArray.get(i);
                    AdRule adConfig = new AdRule();
                    adConfig.condition = item.optString("condition");
                    adConfig.priority = item.optInt("priority", 1);//defalt =  1
                    adConfig.orderConfig = item.optString("order");//api order
                    adConfig.weightConfig = item.optString("weight");//api weight
                    adConfig.ecpmLevel = item.optString("ecpmlevel");//ECPM level
                    adConfig.video = item.optString("video");//视频激励
                    adConfig.before = item.optString("before");
                    adConfig.switchFlag = item.optInt("switch");//开关
                    list.add(adConfig);
                }
            } catch (JSONException e) {
                AdLog.error(e);
            }
        }
        return list;
    }

    //解析(Parse)
	/*
	 * "level":[{"condition":"","priority":1,"show_ad_level":""}]
	 */
    private List<AdItem> parseLevelList(JSONArray jsonArray) {
        // show_ad_level is kept as a raw "page:count,..." string in AdSetting.value;
        // getAdLimitCount parses it for the requested page.
        List<AdItem> list = new ArrayList<AdItem>();
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = (JSONObject) jsonArray.get(i);
                    AdSetting adConfig = new AdSetting();
                    adConfig.condition = item.optString("condition");
                    adConfig.priority = item.optInt("priority", 1);//defalt =  1
                    adConfig.value = item.optString("show_ad_level");
                    list.add(adConfig);
                }
            } catch (JSONException e) {
                AdLog.error(e);
            }
        }
        return list;
    }

    //layer
	/*
	 * "layer":[{"condition":"","priority":1,"weight":"","layer1":{"weight":"","order":""},"layer2":{},"layer3":{}}]
	 */
    private List<AdItem> parseLayerList(JSONArray jsonArray) {
        // Every key of an entry whose name contains "layer" becomes an AdGroupItem with the key
        // itself as adType, so "layer1" and "layer2" each get their own weight and order strings.
        // Unlike the other sections, priority has no default here and reads 0 when missing. Any
        // exception, such as a layer key whose value is not an object, ends parsing and keeps the
        // groups already added.
        List<AdItem> list = new ArrayList<AdItem>();
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    List<AdGroupConfig.AdGroupItem> layerList = new ArrayList<AdGroupConfig.AdGroupItem>();
                    //解析layer的条件设置层次
                    JSONObject item = (JSONObject) jsonArray.get(i);
                    AdGroupConfig adGroupConfig = new AdGroupConfig();
                    adGroupConfig.condition = item.optString("condition");
                    adGroupConfig.priority = item.optInt("priority");
                    adGroupConfig.weightConfig = item.optString("weight");
                    Iterator<String> keys = item.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.contains("layer")) {
                            AdGroupConfig.AdGroupItem layerItem = new AdGroupConfig.AdGroupItem();
                            layerItem.adType = key;
                            JSONObject typeItem = item.optJSONObject(key);
                            layerItem.weightConfig = typeItem.optString("weight");
                            layerItem.orderConfig = typeItem.optString("order");
                            layerList.add(layerItem);
                        }
                    }
                    adGroupConfig.items = layerList;
                    list.add(adGroupConfig);
                }
            } catch (Exception e) {
                AdLog.error(e);
            }
        }
        return list;
    }

    //组装（Build）
    private List<AdData> buildAdDataList(List<AdItem> ruleList, String type) {
        //返回集合
        List<AdData> dataList = null;
        try {
            // Resolves each base rule into AdData entries, one for each network with a positive
            // weight. A name already built from an earlier rule is skipped, so the first rule that
            // lists a network decides its id and layers. Any exception discards the whole result
            // and returns null.
            dataList = new ArrayList<AdData>();
            for (AdItem item : ruleList) {
                AdRule adRule = (AdRule) item;
                Map<String, String> idMap = new HashMap<String, String>();//广告ID集合
                // ecpmlevel maps a network to a level key, e.g. "facebook:high". The placement
                // entry for that network is itself "level:id,...", and the level picks the id from
                // it.
                Map<String, String> levelMap = parseKeyValueMap(adRule.ecpmLevel, ",");
                JSONObject idObj = placementIds.optJSONObject(type);//AdSlot
                JSONObject layerObj = null;
                //层次广告类型
                if (this.layerIds != null) {
                    layerObj = layerIds.optJSONObject(type);
                }
                // ad id
                if (idObj != null) {
                    Iterator<String> keys = idObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Map<String, String> tempMap = parseKeyValueMap(idObj.optString(key), ",");
                        String levelKey = "default";
                        // check ecpm level
                        if (levelMap.containsKey(key)) {
                            levelKey = levelMap.get(key);
                        }
                        String id = tempMap.containsKey(levelKey) ? tempMap.get(levelKey) : tempMap.get("default");
                        idMap.put(key, id);
                    }
                }
                //weight
                Map<String, String> weightValueMap = parseKeyValueMap(adRule.weightConfig, ",");
                for (Map.Entry<String, String> entry : weightValueMap.entrySet()) {
                    int weight = Integer.parseInt(entry.getValue());
                    if (weight <= 0) {
                        continue;
                    }
                    AdData adData = new AdData();
                    boolean isFull = false;
                    //是否存在
                    for (AdData tempData : dataList) {
                        if (tempData.name.equals(entry.getKey())) {
                            isFull = true;
                        }
                    }
                    if (isFull) {
                        continue;
                    }
                    adData.name = entry.getKey();
                    adData.type = type;
                    Map<String, String> tempMap = new HashMap<String, String>();
                    if (idObj != null) {
                        tempMap = parseKeyValueMap(idObj.optString(entry.getKey()), ",");
                    }
                    // Worked case: level "high" and placement "high:ID1,default:ID2" give ID1.
                    // With no level for the network, levelMap.get returns null, containsKey(null)
                    // is false and the default ID2 is used; with no default either, adId is null.
                    adData.adId = tempMap.containsKey(levelMap.get(entry.getKey())) ? tempMap.get(levelMap.get(entry.getKey())) : tempMap.get("default");
                    if (!TextUtils.isEmpty(adData.adId)) {
                        adData.adId = adData.adId.trim();
                    }
                    // layerid.<type>.<network> holds variants, each with a condition, a priority,
                    // a "layer" string "layerName:adId,..." and an optional price object keyed by
                    // layer name.
                    if (layerObj != null && layerObj.has(entry.getKey())) {
                        //找出最优的层次策略
                        JSONArray array = layerObj.optJSONArray(entry.getKey());
                        JSONObject bestVariant = new JSONObject();
                        if (array != null) {
                            // Among variants whose condition matches, the one with the highest
                            // priority wins. The starting empty object reads priority 0 and the
                            // comparison is strict, so a variant with priority 0 or less is never
                            // picked and a tie keeps the earlier variant; with no pick, the empty
                            // object yields no layers.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject tempItem = (JSONObject) array.get(i);
                                if (ExpressionEvaluator.matchesCondition(tempItem.optString("condition"), type)) {
                                    if (tempItem.optInt("priority") > bestVariant.optInt("priority")) {
                                        bestVariant = tempItem;
                                    }
                                }
                            }
                        }
                        // value:"layer:adId,layer:adId"
                        Map<String, String> layerValues = parseKeyValueMap(bestVariant.optString("layer"), ",");
                        // price
                        JSONObject priceObj = null;
                        try {
                            if (bestVariant.has("price")) {
                                priceObj = bestVariant.getJSONObject("price");
                            }
                        } catch (Exception e) {
                            AdLog.error(e);
                        }
                        AdPriceItem currItem;
                        List<AdPriceItem> priceList = new ArrayList<AdPriceItem>();
                        // price config
                        for (Map.Entry<String, String> adIdEntry : layerValues.entrySet()) {
                            currItem = new AdPriceItem();
                            // An empty adId for a layer falls back to the network's default
                            // placement id.
                            currItem.adId = TextUtils.isEmpty(adIdEntry.getValue()) ? tempMap.get("default") : adIdEntry.getValue();
                            currItem.layer = adIdEntry.getKey();
                            // if price config is null
                            if (priceObj == null) {
                                currItem.price = 0;
                            } else {
                                try {
                                    // The price string is "channel:price,...": when
                                    // AdConstants.channel is a listed key its price is used,
                                    // otherwise the "default" one. A layer missing from the price
                                    // object, or a blank price, gets 0. If neither key exists,
                                    // Float.parseFloat receives null and throws, which only the
                                    // outer catch handles, so the whole list is discarded.
                                    String adPrice = priceObj.has(adIdEntry.getKey()) ? priceObj.getString(adIdEntry.getKey()) : "";
                                    if (TextUtils.isEmpty(adPrice)) {
                                        currItem.price = 0;
                                    } else {
                                        // key:"channel:price,channel:price"
                                        Map<String, String> tempPriceConfig = parseKeyValueMap(adPrice, ",");
                                        // channel = AdConstants.channel
                                        currItem.price = tempPriceConfig.containsKey(AdConstants.channel) ? Float.parseFloat(tempPriceConfig.get(AdConstants.channel)) : Float.parseFloat(tempPriceConfig.get("default"));
                                    }
                                } catch (JSONException e) {
                                    AdLog.warn("config of " + type + " ad price is not found!");
                                    currItem.price = 0;
                                }
                            }
                            priceList.add(currItem);
                        }
                        // 组装价格列表
                        Collections.sort(priceList, new PriceOrderComparator(this));
                        currItem = new AdPriceItem();
                        currItem.adId = tempMap.get("default");
                        currItem.layer = "default";
                        currItem.price = 0;
                        priceList.add(currItem);
                        //全局ID和广告位
                        adData.adIds = priceList;
                    }
                    // not check weight
                    adData.weight = Integer.parseInt(entry.getValue());
                    // applyAdIds runs on each entry just before it is added, so network ids are
                    // gathered from every base and layer name with a positive weight.
                    applyAdIds(adData);
                    dataList.add(adData);
                }
            }

        } catch (Exception e) {
            AdLog.error(e);
            dataList = null;
        }
        return dataList;
    }

    private List<AdData> fillLayerAdData(List<AdItem> ruleList, List<AdData> adDataList, String type) {
        try {
            // Walks every layer group of the filtered rules and adds entries for names not yet in
            // adDataList, changing and returning that same list. A null incoming list or any
            // exception yields null.
            JSONObject idObj = placementIds.optJSONObject(type);
            JSONObject layerObj = null;
            if (this.layerIds != null) {
                layerObj = layerIds.optJSONObject(type);
            }
            for (AdItem item : ruleList) {
                if (item instanceof AdGroupConfig) {
                    AdGroupConfig config = (AdGroupConfig) item;
                    List<AdGroupConfig.AdGroupItem> layerItems = config.items;
                    for (AdGroupConfig.AdGroupItem layItem : layerItems) {
                        fillLayerAdDataItem(layItem, adDataList, idObj, layerObj, type);
                    }
                }
            }
        } catch (Exception e) {
            AdLog.error(e);
            adDataList = null;
        }
        return adDataList;
    }

    /**
     * Unlike the base build, the ad id is always the placement's "default" entry, and ecpm levels
     * are not used. Layer variants and prices are resolved the same way.
     */
    private void fillLayerAdDataItem(AdItem adLayer, List<AdData> adDataList, JSONObject idObj, JSONObject layerObj, String type) {
        // A layer item with no weight string adds nothing.
        if (!TextUtils.isEmpty(adLayer.weightConfig)) {
            Map<String, String> weightValueMap = parseKeyValueMap(adLayer.weightConfig, ",");
            for (Map.Entry<String, String> entry : weightValueMap.entrySet()) {
                int weight = Integer.parseInt(entry.getValue());
                if (weight <= 0) {
                    continue;
                }
                boolean isFull = false;
                AdData adData = new AdData();
                //是否存在
                for (AdData tempData : adDataList) {
                    // Names already present, whether from base rules or from an earlier layer
                    // item, are skipped, so the first occurrence fixes the entry.
                    if (tempData.name.equals(entry.getKey())) {
                        isFull = true;
                    }
                }
                if (isFull) {
                    continue;
                }
                adData.name = entry.getKey();
                adData.type = type;//获取广告类型
                Map<String, String> tempMap = new HashMap<String, String>();
                if (idObj != null) {
                    tempMap = parseKeyValueMap(idObj.optString(entry.getKey()), ",");
                }
                adData.adId = tempMap.get("default");
                if (!TextUtils.isEmpty(adData.adId)) {
                    adData.adId = adData.adId.trim();
                }
                if (layerObj != null && layerObj.has(entry.getKey())) {
                    JSONArray array = layerObj.optJSONArray(entry.getKey());
                    JSONObject bestVariant = new JSONObject();
                    //设置条件，找出默认的数据
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = null;
                            try {
                                item = (JSONObject) array.get(i);
                                //增加条件
                                if (ExpressionEvaluator.matchesCondition(item.optString("condition"), type)) {
                                    if (item.optInt("priority") > bestVariant.optInt("priority")) {
                                        bestVariant = item;
                                    }
                                }
                            } catch (JSONException e) {
                                AdLog.error(e);
                            }
                        }
                    }
                    // value:"layer:adId,layer:adId"
                    Map<String, String> layerValues = parseKeyValueMap(bestVariant.optString("layer"), ",");
                    JSONObject priceObj = null;
                    try {
                        if (bestVariant.has("price")) {
                            priceObj = bestVariant.getJSONObject("price");
                        }
                    } catch (JSONException e) {
                        //有层，没有配置价格
                        AdLog.error(e);
                    }
                    AdPriceItem currItem;
                    List<AdPriceItem> priceList = new ArrayList<AdPriceItem>();
                    // price config
                    for (Map.Entry<String, String> adIdEntry : layerValues.entrySet()) {
                        currItem = new AdPriceItem();
                        currItem.adId = TextUtils.isEmpty(adIdEntry.getValue()) ? tempMap.get("default") : adIdEntry.getValue();
                        currItem.layer = adIdEntry.getKey();
                        // if price config is null
                        if (priceObj == null) {
                            currItem.price = 0;
                        } else {
                            try {
                                String adPrice = priceObj.has(adIdEntry.getKey()) ? priceObj.getString(adIdEntry.getKey()) : "";
                                if (TextUtils.isEmpty(adPrice)) {
                                    currItem.price = 0;
                                } else {
                                    // key:"channel:price,channel:price"
                                    Map<String, String> tempPriceConfig = parseKeyValueMap(adPrice, ",");
                                    // channel = AdConstants.channel
                                    currItem.price = tempPriceConfig.containsKey(AdConstants.channel) ? Float.parseFloat(tempPriceConfig.get(AdConstants.channel)) : Float.parseFloat(tempPriceConfig.get("default"));
                                }
                            } catch (JSONException e) {
                                AdLog.warn("config of " + type + " ad price is not found!");
                                currItem.price = 0;
                            }
                        }
                        priceList.add(currItem);
                    }
                    // 组装价格列表
                    Collections.sort(priceList, new PriceOrderComparator(this));
                    currItem = new AdPriceItem();
                    currItem.adId = tempMap.get("default");
                    currItem.layer = "default";
                    currItem.price = 0;
                    priceList.add(currItem);
                    adData.adIds = priceList;
                }
                // not check weight
                adData.weight = Integer.parseInt(entry.getValue());
                applyAdIds(adData);
                adDataList.add(adData);
            }
        }
    }

    // format : key:value,key:value,key:value,...
    private static Map<String, String> parseKeyValueMap(String value, String separator) {
        // Splits on separator, which String.split treats as a regular expression, and then at the
        // first ':' of each piece. "facebook:3,admob:0,x,a:b:c" gives facebook→3, admob→0 and
        // a→"b:c"; "x" and pieces with an empty key or value are dropped. A repeated key keeps its
        // last value. A null input throws inside the try and yields an empty map, so callers never
        // get null.
        Map<String, String> valueMap = new HashMap<String, String>();
        try {
            String[] itemArray = value.split(separator);
            for (String item : itemArray) {
                int index = item.indexOf(":");
                if (index != -1) {
                    String key = item.substring(0, index);
                    String val = item.substring(index + 1);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                        valueMap.put(key, val);
                    }
                }
            }
        } catch (Exception ex) {
            AdLog.error("parse map error", ex);
        }
        return valueMap;
    }


    //获取广告限制(Get ad limit)
    public int getAdLimitCount(String type, String page) {
        // Returns how many ads of a type a page may show. When the type has no level rules, or
        // none survive filtering with the page, interstitials fall back to AdConfig.showAdLevels
        // for the page and other types get 0. Otherwise the rules are ordered with LevelComparator
        // and the first one's show_ad_level decides: "home:2,result:1" with page "result" gives 1,
        // and an unlisted page gives 0. Any exception, such as a non-numeric count, also gives 0.
        int limit = 0;
        try {
            if (this.levelStrategies.containsKey(type)) {
                List<AdItem> settingList = levelStrategies.get(type);
                // setting list
                settingList = ExpressionEvaluator.filterByCondition(settingList, type, page);
                if (settingList.size() == 0) {
                    limit = (type.equals("interstitial") && AdConfig.getInstance().showAdLevels.containsKey(page)) ? Integer.parseInt(AdConfig.getInstance().showAdLevels.get(page)) : 0;
                } else {
                    Collections.sort(settingList, new LevelComparator(this));
                    String showAdLevel = settingList.size() > 0 ? ((AdSetting) settingList.get(0)).value : "";
                    // ad limit config
                    if (TextUtils.isEmpty(showAdLevel)) {
                        limit = 0;
                    } else {
                        Map<String, String> showAdLevelMap = parseKeyValueMap(showAdLevel, ",");
                        limit = showAdLevelMap.containsKey(page) ? Integer.parseInt(showAdLevelMap.get(page)) : 0;
                    }
                }
            } else {
                limit = (type.equals("interstitial") && AdConfig.getInstance().showAdLevels.containsKey(page)) ? Integer.parseInt(AdConfig.getInstance().showAdLevels.get(page)) : 0;
            }
        } catch (Exception ex) {
            AdLog.error(ex);
            limit = 0;
        }
        return limit;
    }

    //获取广告集合
    public List<AdData> getAdDataList(String type, String page) {
        // Collects candidates from base rules, then layer rules, drops weights of 0 or less and
        // sorts them all with AdWeightComparator. A null filter result returns what was gathered
        // so far.
        List<AdData> dataList = new ArrayList<AdData>();
        if (baseStrategies != null && baseStrategies.containsKey(type)) {
            List<AdItem> ruleList = baseStrategies.get(type);
            ruleList = ExpressionEvaluator.filterByCondition(ruleList, type);
            if (ruleList == null) {
                return dataList;
            }
            List<AdData> baseDataList = buildAdCandidates(ruleList, type, page);
            if (baseDataList != null && baseDataList.size() > 0) {
                for (AdData item : baseDataList) {
                    if (item.weight > 0) {
                        dataList.add(item);
                    }
                }
            }
        }
        if (layerStrategies != null && layerStrategies.containsKey(type)) {
            List<AdItem> ruleList = layerStrategies.get(type);
            ruleList = ExpressionEvaluator.filterByCondition(ruleList, type);
            if (ruleList == null) {
                return dataList;
            }
            List<AdData> layerDataList = buildAdCandidates(ruleList, type, page);
            if (layerDataList != null && layerDataList.size() > 0) {
                for (AdData item : layerDataList) {
                    if (item.weight > 0) {
                        dataList.add(item);
                    }
                }
            }
        }
        // buildAdCandidates already sorts each part; this final sort orders base and layer entries
        // together, and a name present in both lists appears twice.
        Collections.sort(dataList, new AdWeightComparator(this));
        return dataList;
    }

    // params and build adData list
    private List<AdData> buildAdCandidates(List<AdItem> ruleList, String type, String page) {
        // ExpressionEvaluator.selectItem picks one rule for the page. Its weight string, or for a
        // group each layer item's weight string in turn, becomes AdData entries carrying name,
        // type, page and weight. Entries with weight 0 or less are kept here and filtered by
        // callers, and a name can appear once per layer item.
        List<AdData> adDataList = null;
        try {
            adDataList = new ArrayList<AdData>();
            AdItem rule = ExpressionEvaluator.selectItem(ruleList, page);
            if (rule != null) {
                if (rule instanceof AdGroupConfig) {
                    AdGroupConfig config = (AdGroupConfig) rule;
                    List<AdGroupConfig.AdGroupItem> layerItems = config.items;
                    if (layerItems != null && layerItems.size() > 0) {
                        for (AdGroupConfig.AdGroupItem layItem : layerItems) {
                            Map<String, String> weightValueMap = parseKeyValueMap(layItem.weightConfig, ",");
                            for (Map.Entry<String, String> entry : weightValueMap.entrySet()) {
                                AdData data = new AdData();
                                try {
                                    data.name = entry.getKey();
                                    data.type = type;
                                    data.page = page;
                                    // A non-numeric weight gives weight 1 instead of failing the
                                    // whole list.
                                    data.weight = Integer.parseInt(entry.getValue());
                                } catch (Exception e) {
                                    data.weight = 1;
                                }
                                adDataList.add(data);
                            }
                        }
                    }
                } else {
                    Map<String, String> weightValueMap = parseKeyValueMap(rule.weightConfig, ",");
                    for (Map.Entry<String, String> entry : weightValueMap.entrySet()) {
                        AdData data = new AdData();
                        try {
                            data.name = entry.getKey();
                            data.type = type;
                            data.page = page;
                            data.weight = Integer.parseInt(entry.getValue());
                        } catch (Exception e) {
                            data.weight = 1;
                        }
                        adDataList.add(data);
                    }
                }
                Collections.sort(adDataList, new AdWeightComparator(this));
            }
        } catch (Exception ex) {
            AdLog.error(ex);
            adDataList = null;
        }
        // null only after an exception; when no rule is selected the list is empty.
        return adDataList;
    }

    //获取自定义广告
    //The method of obtaining advertising
    public CustomAdData getCustomAdData(String type, String adName, String page) {
        //判断是否可以接受广告
        if (!AdConstants.adsEnabled) {
            return null;
        }
        //判断是否需要显示(广告配置层)
        if (!AdConfig.getInstance().isAdAvailable(type, page)) {
            return null;
        }
        //上层集合不为空
        if (baseStrategies == null || !baseStrategies.containsKey(type)) {
            return null;
        }
        //获取可用的广告可供选择，确保可以正常获取
        List<AdData> dataList = buildAdCandidates(baseStrategies.get(type), type, page);
        // Candidates come from the single base rule that selectItem picks for the page, with that
        // rule's raw weights; layer rules are not consulted here.
        if (dataList == null || dataList.size() == 0) {
            return null;
        }
        List<AdData> tempList = new ArrayList<AdData>();
        //筛选已就绪的Facebook、admob或batmobi自定义广告
        for (int i = 0; i < dataList.size(); i++) {
            AdData adData = dataList.get(i);
            if (adData != null) {
                //facebook
                if ("facebook".equals(adData.name) && FacebookAdManager.getInstance().isReady()) {
                    tempList.add(adData);
                }
                //admob adnative
                if (("adnative".equals(adData.name) || "admob".equals(adData.name)) && AdmobAdManager.getInstance().isReady()) {
                    tempList.add(adData);
                }
                //batmobi
                if ("batmobi".equals(adData.name) && BatmobiAdManager.getInstance().isReady()) {
                    tempList.add(adData);
                }
            }
        }
        //是否存在要求特殊广告(判断此广告是否有库存)
        if (!TextUtils.isEmpty(adName)) {
            // A requested name wins outright when it is among the ready candidates, whatever its
            // weight; otherwise a weighted draw decides.
            for (AdData tempData : tempList) {
                if (adName.equals(tempData.name)) {
                    return createCustomAdData(adName);
                }
            }
        }

        //创建数据总权重
        int totalWeight = 0;
        for (AdData adData : tempList) {
            if (adData != null && adData.weight > 0) {
                totalWeight += adData.weight;
            }
        }
        int ranNum = 0;
        if (totalWeight > 0) {
            Random rand = new Random();
            // Worked case: facebook 2 and admob 1 give a total of 3. For ranNum 2, the check 2 < 2
            // fails at facebook and 2 < 3 passes at admob. With no positive weight the total stays
            // 0, no entry qualifies and null is returned.
            ranNum = rand.nextInt(totalWeight);
        }
        totalWeight = 0;
        for (AdData adData : tempList) {
            if (adData != null && adData.weight > 0) {
                totalWeight += adData.weight;
                //查找到，符合条件的广告数据
                if (ranNum < totalWeight) {
                    return createCustomAdData(adData.name);
                }
            }
        }

        return null;
    }

    //创建自定义广告数据
    private CustomAdData createCustomAdData(String adName) {
        // An empty name gives null. A name other than the three handled ones gives a CustomAdData
        // with no type or ad set. For admob, an app-install ad is used whenever AdmobAdManager
        // reports one, and a content ad otherwise.
        CustomAdData customAdData = null;
        if (!TextUtils.isEmpty(adName)) {
            customAdData = new CustomAdData();
            if ("facebook".equals(adName)) {
                NativeAd nativeAd = FacebookAdManager.getInstance().getNativeAd();
                customAdData.setAdtype("facebook");
                customAdData.setNativeAd(nativeAd);
            } else if ("adnative".equals(adName) || "admob".equals(adName)) {
                if (AdmobAdManager.getInstance().hasInstallAd()) {
                    NativeAppInstallAd installAd = AdmobAdManager.getInstance().getInstallAd();
                    customAdData.setAdtype("admob");
                    customAdData.setInstallAd(installAd);
                } else {
                    NativeContentAd contentAd = AdmobAdManager.getInstance().getContentAd();
                    customAdData.setAdtype("admob");
                    customAdData.setContentAd(contentAd);
                }
            } else if ("batmobi".equals(adName)) {
                Ad adModule = BatmobiAdManager.getInstance().getNativeAd();
                customAdData.setAdtype("batmobi");
                customAdData.setBmNativeAd(adModule);
            }
        }
        return customAdData;
    }

    //创建自有广告
    private AdData createSelfAdData(String type, String page) {
        // Self ads are never built for video. For other types, an AdData named "fine_adboost" is
        // returned only when its slot in AdSlotManager reports ready, and interstitial readiness
        // is checked per page. Types other than interstitial, native and banner stay not ready and
        // give null.
        AdData self = null;
        if ("video".equals(type)) {
            //暂不支持
        } else {
            self = new AdData();
            self.name = "fine_adboost";
            self.type = type;
            self.page = page;
            AdLog.trace(self.name, self.type, page, "create self of ad");
            boolean ready = false;
            // check ready
            if ("interstitial".equals(type)) {
                ready = AdSlotManager.interstitialSlots.get(self.name).isReady(page);
                if (ready) {
                    AdLog.trace(self.name, self.type, page, "ready is true!");
                }
            } else if ("native".equals(type)) {
                ready = AdSlotManager.nativeSlots.get(self.name).isReady();
                if (ready) {
                    AdLog.trace(self.name, self.type, page, "ready is true!");
                }
            } else if ("banner".equals(type)) {
                ready = AdSlotManager.bannerSlots.get(self.name).isReady();
                if (ready) {
                    AdLog.trace(self.name, self.type, page, "ready is true!");
                }
            }
            if (!ready) {
                AdLog.trace("fine_adboost", type, page, "has no ad to show！");
                return null;
            }
        }
        return self;
    }

    public ClickControl getInterstitialClickCtrl() {
        return interstitialClickCtrl;
    }

    public ClickControl getNativeClickCtrl() {
        return nativeClickCtrl;
    }

    //判断是否存在相同的广告数据(Judge whether the same advertising data)
    public boolean hasAdNamed(String adName) {
        // Searches the entries parseConfig built for every type, not for one type only; null lists
        // are skipped and any exception reads as false.
        if (TextUtils.isEmpty(adName)) {
            return false;
        }
        try {
            for (Map.Entry<String, List<AdData>> entry : adDataMap.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                for (AdData data : entry.getValue()) {
                    if (adName.equals(data.name)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {

        }

        return false;
    }

    //是否设置层次权重
    public boolean hasLayerWeight(String type, String page) {
        // Checks every stored layer group of the type, not only the one selectItem would pick. A
        // layer item counts when the group has no weight string, or the group weight gives its
        // adType a positive value, and the item's own weight string also has a positive value
        // under the key equal to page.
        List<AdItem> layerRuleList = layerStrategies.get(type);
        for (AdItem item : layerRuleList) {
            if (item instanceof AdGroupConfig) {
                Map<String, String> configWeight = null;
                if (!TextUtils.isEmpty(item.weightConfig)) {
                    configWeight = parseKeyValueMap(item.weightConfig, ",");
                }
                List<AdGroupConfig.AdGroupItem> layerItems = ((AdGroupConfig) item).items;
                if (layerItems != null && layerItems.size() > 0) {
                    for (AdGroupConfig.AdGroupItem layItem : layerItems) {
                        if (configWeight == null || (configWeight != null && configWeight.containsKey(layItem.adType) && Integer.parseInt(configWeight.get(layItem.adType)) > 0)) {
                            Map<String, String> weightMap = parseKeyValueMap(layItem.weightConfig, ",");
                            if (weightMap != null && weightMap.containsKey(page) && Integer.parseInt(weightMap.get(page)) > 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    //获取要展示的广告数据(Get the ad data to show)
    public AdData getAdData(String type, String page, boolean ifSelfAd) {
        AdLog.trace("AdStrategy", "getAdData", null, type, page, " includeSelf = " + ifSelfAd);
        // The per-type order counter is read before it advances; a type seen for the first time
        // starts at 0.
        Integer orderCount = orderCounts.get(type);//顺序计数
        if (orderCount == null) {
            orderCount = 0;
        }
        AdLog.trace("AdStrategy", "getAdData", null, type, page, " current orderCount = " + (orderCount + 1));
        AdData data = null;
        try {
            //顺序每次走完都会累加
            if (!"home".equals(page)) {
                // For pages other than "home" the counter is stored as count+1 before any
                // selection, so the first call stores 1 and getOrderedAdData then reads position
                // 1, the first name in an order string. Calls for "home" neither advance the
                // counter nor create it, and the order helpers then read a missing counter as 1.
                orderCounts.put(type, orderCount + 1);
            }
            // A self ad is only considered when the caller allows it, the type is not video and
            // AdConfig.shouldShow agrees; if the self ad is not ready, platform selection follows.
            boolean selfAd = ifSelfAd && !"video".equals(type) && AdConfig.getInstance().shouldShow(type, page);
            if (selfAd) {
                //选中自定义
                AdLog.trace("AdStrategy", "getAdData", null, type, page, " according to ad_weight, selfAd is selected!");
                data = createSelfAdData(type, page);
                if (data == null) {
                    AdLog.trace("AdStrategy", "getAdData", null, type, page, " self ad has not found, start find platform ad!");
                    data = getEffectiveAdData(type, page);
                }

            } else {
                //返回广告数据
                AdLog.trace("AdStrategy", "getAdData", null, type, page, " according to ad_weight, Ad is selected!");
                data = getEffectiveAdData(type, page);
            }

            //determine platform ad is null
            if (data == null) {
                // Whichever path ran, a missing platform ad falls back to a self ad as the last
                // source.
                AdLog.trace("AdStrategy", "getAdData", null, type, page, " platform ad has not found, start find self ad!");
                data = createSelfAdData(type, page);
            }
        } catch (Exception e) {
            // Exceptions from either source are logged, and the method returns whatever data held
            // at that point, possibly null.
            AdLog.error(e);
        }
        //打印日志
        if (data == null) {
            AdLog.trace("AdStrategy", "getAdData", null, type, page, " has no ad to show！");
        } else {
            if (TextUtils.isEmpty(data.layerName)) {
                AdLog.trace("AdStrategy", "getAdData", null, type, page, " adData of name = " + data.name + " is selected！");
            } else {
                AdLog.trace("AdStrategy", "getAdData", null, type, page, " adData of name = " + data.name + ", layerName = " + data.layerName + " is selected！");
            }
        }
        if (data != null) {
            AdLog.trace("AdStrategy", "getAdData", null, type, page, data.toString());
        }
        return data;
    }

    // obtain adData
    private AdData getEffectiveAdData(String type, String page) {
        AdData ad = null;
        try {
            //返回有价格的广告列表
            List<PricedAd> pricedAds = AdSlotManager.getPricedAds(type, page);
            if (pricedAds.size() == 0) {
                //没有可供选择的广告
                AdLog.trace("AdStrategy", "getEffectiveAdData", null, type, page, " getEffectiveAdList return size is 0");
                return null;
            }
            // AdConfig.adStrategyCtrl chooses the sources: 0 skips layer rules, 1 skips base
            // rules, and any other value tries layer rules first and base rules only when the
            // layers give nothing.
            if (AdConfig.getInstance().adStrategyCtrl != 0 && layerStrategies != null && layerStrategies.containsKey(type)) {
                // layer ad  check : ad_strategy_ctrl == 0 ? not check layer
                List<AdItem> layerList = layerStrategies.get(type);
                AdLog.trace("AdStrategy", "getEffectiveAdData", null, type, page, " start find layer adData!");
                ad = getAdDataFromList(layerList, pricedAds, type, page);
            }
            // base filter: ad_strategy_ctrl == 1 ?  not check base
            if (AdConfig.getInstance().adStrategyCtrl != 1 && ad == null && baseStrategies != null && baseStrategies.containsKey(type)) {
                AdLog.trace("AdStrategy", "getEffectiveAdData", null, type, page, " start find base adData!");
                ad = getAdDataFromList(baseStrategies.get(type), pricedAds, type, page);
            }

        } catch (Exception e) {
            AdLog.error(e);
        }
        return ad;
    }

    private AdData checkAdDataEffective(List<PricedAd> pricedAds, AdData ad, String type, String page, String layer) {
        // An ad counts as effective when some priced ad has its name and carries either no layer
        // or the given layer; a null ad, or no match, gives null.
        if (ad != null) {
            for (PricedAd pricedAd : pricedAds) {
                if (pricedAd.getName().equals(ad.name) && (pricedAd.getLayer() == null || (pricedAd.getLayer() != null && pricedAd.getLayer().equals(layer)))) {
                    AdLog.trace("AdStrategy", "checkAdDateEffective", null, type, page, " current layer is " + layer + ", adData of name = " + ad.name + ", ad is effective!");
                    return ad;
                }
            }
            AdLog.trace("AdStrategy", "checkAdDateEffective", null, type, page, " current layer is " + layer + ", adData of name = " + ad.name + ", ad is invalid!");
        }
        return null;
    }


    // get ad Data from List
    private AdData getAdDataFromList(List<AdItem> layerList, List<PricedAd> pricedAds, String type, String page) {
        AdData ad = null;
        // Rules are filtered by condition again at call time; selectItem then picks one for the
        // page and getAdDataFromLayer resolves it.
        layerList = ExpressionEvaluator.filterByCondition(layerList, type);
        if (layerList == null || layerList.size() == 0) {
            return null;
        }
        AdItem adItem = ExpressionEvaluator.selectItem(layerList, page);
        if (adItem != null) {
            ad = getAdDataFromLayer(pricedAds, adItem, type, page);
        }
        return ad;
    }

    //从层获取广告数据
    private AdData getAdDataFromLayer(List<PricedAd> pricedAds, AdItem adRule, String type,
                                          String page) {
        AdData ad = null;
        try {
            AdGroupConfig config = null;
            // A group rule first offers a loaded Facebook bidding interstitial; only without one
            // does it pick a layer by weight and search that layer. A plain rule goes straight to
            // getBaseAdData.
            if (adRule instanceof AdGroupConfig) {
                // for bidding ad
                AdLog.trace("AdStrategy", "getAdData1", null, type, page, " start check facebook bidding ad!");
                ad = getBiddingAdData(type, page);
                if (ad != null) {
                    AdLog.trace("AdStrategy", "getAdData1", null, type, page, " bidding has ad and adName = " + ad.name);
                } else {
                    // no facebook bidding ad
                    AdLog.trace("AdStrategy", "getAdData1", null, type, page, " no facebook bidding ad found start check layer weight!");
                    config = (AdGroupConfig) adRule;
                    AdGroupConfig.AdGroupItem layer = getLayerByWeight(config);
                    if (layer == null) {
                        AdLog.trace("AdStrategy", "getAdData1", null, type, page, " layer not found!");
                    } else {
                        AdLog.trace("AdStrategy", "getAdData1", null, type, page, " current layer is " + layer.getAdType() + ", start find adData!");
                        ad = getBaseAdData(layer, pricedAds, type, page);
                        if (ad == null) {
                            AdLog.trace("AdStrategy", "getAdData1", null, type, page, " current layer is " + layer.getAdType() + ", not effective adData is found! start find adData from next layer");
                            // check the other layer
                            List<AdGroupConfig.AdGroupItem> layerItems = config.items;
                            // When the chosen layer gives nothing and the group has other layers,
                            // those are tried in turn. With a group weight string the order is the
                            // weight entries sorted by EntryKeyComparator, taking only positive
                            // values; without one it is the items in list order. The first layer
                            // that returns an ad ends the search.
                            if (layerItems != null && layerItems.size() != 1) {
                                // check weight of config
                                if (!TextUtils.isEmpty(config.weightConfig)) {
                                    Map<String, String> configWeight = parseKeyValueMap(config.weightConfig, ",");
                                    List<Map.Entry<String, String>> sortedWeights = new ArrayList<Map.Entry<String, String>>(configWeight.entrySet());
                                    Collections.sort(sortedWeights, new EntryKeyComparator(this));
                                    for (Map.Entry<String, String> layerWeight : sortedWeights) {
                                        AdGroupConfig.AdGroupItem nextLevel = null;
                                        if (Integer.parseInt(layerWeight.getValue()) > 0) {
                                            for (AdGroupConfig.AdGroupItem item : layerItems) {
                                                if (layerWeight.getKey().equals(item.adType)) {
                                                    nextLevel = item;
                                                }
                                            }
                                            // !layer.equals(nextLevel) skips the layer already
                                            // tried; if several items share an adType, the last
                                            // match in the list is the one used.
                                            if (nextLevel != null && !layer.equals(nextLevel)) {
                                                AdLog.trace("AdStrategy", "getAdData1", null, type, page, " current layer is " + nextLevel.getAdType() + ", start find adData!");
                                                ad = getBaseAdData(nextLevel, pricedAds, type, page);
                                                if (ad == null) {
                                                    AdLog.trace("AdStrategy", "getAdData1", null, type, page, " current layer is " + nextLevel.getAdType() + ", not effective adData is found! start find adData from next layer");
                                                } else {
                                                    return ad;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    for (AdGroupConfig.AdGroupItem nextLevel : layerItems) {
                                        if (!layer.equals(nextLevel)) {
                                            AdLog.trace("AdStrategy", "getAdData1", null, type, page, " current layer is " + nextLevel.getAdType() + ", start find adData!");
                                            ad = getBaseAdData(nextLevel, pricedAds, type, page);
                                            if (ad == null) {
                                                AdLog.trace("AdStrategy", "getAdData1", null, type, page, " current layer is " + nextLevel.getAdType() + ", not effective adData is found! start find adData from next layer");
                                            } else {
                                                return ad;
                                            }
                                        }
                                    }
                                }
                            } else {
                                AdLog.trace("AdStrategy", "getAdData1", null, type, page, " current layer is " + layer.getAdType() + ", has no next layer!");
                            }
                            // After every layer fails, only adStrategyCtrl 2 falls back to the
                            // type's base rules from inside this layer path.
                            if (AdConfig.getInstance().adStrategyCtrl == 2) {
                                AdLog.trace("AdStrategy", "getAdData1", null, type, page, " layerList has not effective adData, start find adData from base!");
                                List<AdItem> baseList = baseStrategies.get(type);
                                ad = getAdDataFromList(baseList, pricedAds, type, page);
                                if (ad == null) {
                                    AdLog.trace("AdStrategy", "getAdData1", null, type, page, " on effective adData found from base");
                                }
                            } else {
                                //ad_strategy_ctrl != 2, not find in base
                                AdLog.trace("AdStrategy", "getAdData1", null, type, page, " ad_strategy_ctrl = " + AdConfig.getInstance().adStrategyCtrl + " ,can`t find ad adData from base!");
                            }
                        }
                    }
                }
            } else {
                // for base ad
                AdLog.trace("AdStrategy", "getAdData1", null, type, page, " start find adData from base!");
                ad = getBaseAdData(adRule, pricedAds, type, page);
                if (ad == null) {
                    AdLog.trace("AdStrategy", "getAdData1", null, type, page, " no effective adData found from base");
                }
            }
        } catch (Exception ex) {
            // Any exception from the nested searches, such as a non-numeric weight, is logged
            // here, and the method returns the ad found so far or null.
            AdLog.error(ex);
        }
        return ad;
    }

    //获取基础广告数据(Get the basics of advertising data ,even if without layer)
    private AdData getBaseAdData(AdItem adRule, List<PricedAd> pricedAds, String type, String page) {
        if (adRule == null) {
            return null;
        }
        AdData ad = null;

        Map<String, String> weightValueMap;
        // Layer items and base rules are searched differently. For a layer item,
        // AdConfig.adFlowCtrl 1 tries the order string first, then prices within the layer, then a
        // weighted draw. Any other value tries prices first and then either the order or, once the
        // order is used up, a weighted draw. Each pick must pass checkAdDataEffective for this
        // layer, and getFilledAdData is the last resort.
        if (adRule instanceof AdGroupConfig.AdGroupItem) {
            AdGroupConfig.AdGroupItem layer = (AdGroupConfig.AdGroupItem) adRule;
            weightValueMap = parseKeyValueMap(layer.weightConfig, ",");
            String[] orderArray = null;
            if (!TextUtils.isEmpty(layer.orderConfig)) {
                orderArray = layer.orderConfig.split(",");
            }
            if (weightValueMap.size() == 0) {
                //no weight  return null
                ad = null;
            } else {
                //check order config if need
                AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " ad_flow_ctrl = " + AdConfig.getInstance().adFlowCtrl);
                if (AdConfig.getInstance().adFlowCtrl == 1) {
                    // The order applies while the stored counter, if any, does not exceed the
                    // number of names: order "a,b,c" covers counts 1 to 3, and the fourth call
                    // moves on to the other steps.
                    if (orderArray != null && (orderCounts.get(type) == null || orderArray.length >= orderCounts.get(type))) {
                        AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.adType + ", find order adData, length of orderArray = " + orderArray.length);
                        //get ad data from order first
                        ad = getOrderedAdData(weightValueMap, orderArray, type, page);
                        //check ad effective
                        ad = checkAdDataEffective(pricedAds, ad, type, page, layer.adType);
                        if (ad != null) {
                            AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", adData of name = " + ad.name + " from order is selected!");
                            return ad;
                        }
                        //get adData with price and layer
                        ad = getAdDataWithPriceAndLayer(weightValueMap, pricedAds, type, page, layer.adType, layer.orderConfig);
                        if (ad != null) {
                            AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", adData of name = " + ad.name + " from price is selected!");
                        }
                    } else {
                        AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", order is over, start find adData from price!");
                        // get adData with price and weight
                        ad = getAdDataWithPriceAndLayer(weightValueMap, pricedAds, type, page, layer.adType, layer.orderConfig);
                        if (ad != null) {
                            AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", adData of name = " + ad.name + " from price is selected!");
                        }
                    }
                    if (ad != null) {
                        return ad;
                    } else {
                        AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", has no ad is effective with price! start find ad from weight!");
                        // check weight
                        ad = getWeightedAdData(weightValueMap, type, page);
                        ad = checkAdDataEffective(pricedAds, ad, type, page, layer.adType);
                        if (ad != null) {
                            AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", adData of name = " + ad.name + " from weight is selected!");
                            return ad;
                        }
                    }
                } else {
                    //price and weight
                    ad = getAdDataWithPriceAndLayer(weightValueMap, pricedAds, type, page, layer.adType, layer.orderConfig);
                    if (ad != null) {
                        AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", adData of name = " + ad.name + " from price is selected!");
                        return ad;
                    } else {
                        //没有价格
                        AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", has no ad is effective with price!");
                        // check order config if need
                        if (orderArray != null && (orderCounts.get(type) == null || orderArray.length >= orderCounts.get(type))) {
                            AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", find order adData, length of orderArray = " + orderArray.length);
                            ad = getOrderedAdData(weightValueMap, orderArray, type, page);
                            ad = checkAdDataEffective(pricedAds, ad, type, page, layer.adType);
                            if (ad != null) {
                                AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", adData of name = " + ad.name + " from order is selected!");
                                return ad;
                            }
                        } else {
                            AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", order is over, start find adData from weight! layer.weight = " + layer.weightConfig);
                            //get weight
                            ad = getWeightedAdData(weightValueMap, type, page);
                            ad = checkAdDataEffective(pricedAds, ad, type, page, layer.adType);
                            if (ad != null) {
                                AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", adData of name = " + ad.name + " from weight is selected!");
                                return ad;
                            }
                        }
                    }
                }
                //the last chance, find out other AdData which has price and weight
                if (ad == null) {
                    // getFilledAdData scans the positive weights in AdWeightComparator order and
                    // returns the first name priced for this layer or priced with no layer.
                    AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is " + layer.getAdType() + ", no effective adData found, start find other fill adData!");
                    ad = getFilledAdData(weightValueMap, pricedAds, type, page, layer.adType);
                }
            }
        } else {
            //base
            AdRule rule = (AdRule) adRule;
            weightValueMap = parseKeyValueMap(rule.weightConfig, ",");
            String[] orderArray = null;
            if (!TextUtils.isEmpty(rule.orderConfig)) {
                orderArray = rule.orderConfig.split(",");
            }
            if (weightValueMap.size() == 0) {
                AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is base, no weight found!");
                ad = null;
            } else {
                //order filter
                if (orderArray != null && (orderCounts.get(type) == null || orderArray.length >= orderCounts.get(type))) {
                    AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is base, find order adData, length of orderArray = " + orderArray.length);
                    ad = getOrderedAdData(weightValueMap, orderArray, type, page);
                } else {
                    AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is base, order is over, start find adData from weight!layer.weight = " + adRule.weightConfig);
                    //get weight
                    ad = getWeightedAdData(weightValueMap, type, page);
                }
                if (ad != null) {
                    for (PricedAd pricedAd : pricedAds) {
                        if (pricedAd.getName().equals(ad.name)) {
                            AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is base, adData of name = " + ad.name + " is selected!");
                            return ad;
                        }
                    }
                }
                //filter
                AdLog.trace("AdStrategy", "getLayerAdData", null, type, page, " current layer is base, no effective adData found, start find other fill adData!");
                ad = getFilledAdData(weightValueMap, pricedAds, type, page, null);
            }
        }
        return ad;
    }

    //按权重获取广告数据(Get advertising data by weight)
    //data require (name : weight)
    private AdData getWeightedAdData(Map<String, String> weightValueMap, String type, String page) {
        // Draws one name with chance weight/total over the positive weights. Worked case: a:3,
        // b:0, c:2 give a total of 5; with ranNum 3, a reaches 3 (not above 3), b is skipped and c
        // reaches 5 and is chosen. A non-numeric weight throws NumberFormatException to the
        // caller. The result carries name, type and page only.
        AdData result = null;
        AdLog.trace("AdStrategy", "getCalculateWeightData", null, type, page, " weightValueMap = " + weightValueMap.toString());
        AdData data = new AdData();
        //weight
        int totalWeight = 0;
        for (Map.Entry<String, String> entry : weightValueMap.entrySet()) {
            int weight = Integer.parseInt(entry.getValue());
            if (weight > 0) {
                totalWeight += weight;
            }
        }
        //ranNum
        int ranNum = 0;
        if (totalWeight > 0) {
            Random rand = new Random();
            ranNum = rand.nextInt(totalWeight);
            AdLog.trace("AdStrategy", "getCalculateWeightData", null, type, page, " ranNum = " + ranNum);
            //range
            int tmpNum = 0;
            for (Map.Entry<String, String> entry : weightValueMap.entrySet()) {
                int weightValue = Integer.parseInt(entry.getValue());
                if (weightValue <= 0) {
                    continue;
                }
                tmpNum += weightValue;
                if (tmpNum > ranNum) {
                    data.name = entry.getKey();
                    data.type = type;
                    data.page = page;
                    // Drawing "fbidding" while a bid price exists but the bid ad is not yet loaded
                    // starts the load and returns null for this call.
                    if (data != null && "fbidding".equals(data.name)) {
                        // check fbidding price
                        if (FacebookBiddingManager.getInstance().getBidPrice() > 0 && !FacebookBiddingManager.getInstance().isLoaded()) {
                            FacebookBiddingManager.getInstance().load();
                            AdLog.trace("AdStrategy", "getCalculateWeightData", null, type, page, " fbidding is selected,start load ad!");
                            return result;
                        }
                    }
                    return data;
                }
            }
        } else {
            return result;
        }
        return result;
    }

    //按顺序获取广告数据(Obtain advertising data in sequence )
    private AdData getOrderedAdData(Map<String, String> weightValueMap, String[] orderArray, String type, String page) {
        AdData ad = null;
        AdData data;
        int orderCount;
        //current Count
        if (orderCounts.get(type) == null) {
            orderCount = 1;
        } else {
            orderCount = orderCounts.get(type);
        }
        if (orderArray.length >= orderCount) {
            //obtain ad make decision by weight
            if (weightValueMap.containsKey(orderArray[orderCount - 1]) && Integer.parseInt(weightValueMap.get(orderArray[orderCount - 1])) > 0) {
                data = new AdData();
                data.name = orderArray[orderCount - 1];
                data.type = type;
                data.weight = Integer.parseInt(weightValueMap.get(orderArray[orderCount - 1]));
            } else {
                // weight is null return null
                AdLog.trace("AdStrategy", "getOrderAdDataByWeight", null, type, page, " order, weight not contains " + orderArray[orderCount - 1]);
                data = null;
            }
            if (!"home".equals(page)) {
                AdLog.trace("AdStrategy", "getOrderAdDataByWeight", null, type, page, " order, orderCount = " + orderCount + " and the order of ad name = " + orderArray[orderCount - 1]);
            }
        } else {
            //order is over, return null
            data = null;
        }
        // Same bidding rule as in getWeightedAdData: an ordered "fbidding" whose bid is priced but
        // not yet loaded triggers the load and yields null.
        if (data != null && "fbidding".equals(data.name)) {
            // check fbidding price
            if (FacebookBiddingManager.getInstance().getBidPrice() > 0 && !FacebookBiddingManager.getInstance().isLoaded()) {
                FacebookBiddingManager.getInstance().load();
                AdLog.trace("AdStrategy", "getOrderAdDataByWeight", null, type, page, " order, current ad is fbidding, fbidding start load");
                return ad;
            }
        }
        ad = data;
        return ad;
    }

    //获得填充AdData(obtain the AdData of filling )
    private AdData getFilledAdData(Map<String, String> weightValueMap, List<PricedAd> pricedAds, String type, String page, String layName) {
        // With a layer name, a priced ad matches on name and on either that layer or no layer;
        // without one, only priced ads with an empty layer match. Candidates are tried in
        // buildWeightedList order, the first match is returned, and exceptions give null.
        try {
            List<AdData> dataList = buildWeightedList(weightValueMap, type, page);
            for (AdData data : dataList) {
                for (PricedAd pricedAd : pricedAds) {
                    if (!TextUtils.isEmpty(layName)) {
                        if (pricedAd.getName().equals(data.name) && ((pricedAd.getLayer() != null && pricedAd.getLayer().equals(layName)) || pricedAd.getLayer() == null)) {
                            if (TextUtils.isEmpty(pricedAd.getLayer())) {
                                AdLog.trace("AdStrategy", "getAdWeightData", null, type, page, " AdData filled, name = " + data.name + " layName = base because of layer id is not found!");
                            } else {
                                AdLog.trace("AdStrategy", "getAdWeightData", null, type, page, " AdData filled, name = " + data.name + " layName = " + layName);
                            }
                            return data;
                        }
                    } else {
                        if (pricedAd.getName().equals(data.name) && TextUtils.isEmpty(pricedAd.getLayer())) {
                            AdLog.trace("AdStrategy", "getAdWeightData", null, type, page, " AdData filled, name = " + data.name + " layName = base");
                            return data;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AdLog.error(ex);
        }
        return null;
    }

    //按权重获取层(Get layer by weight)
    private AdGroupConfig.AdGroupItem getLayerByWeight(AdGroupConfig group) {
        // Chooses one layer of a group. Without a group weight string, the group's own items list
        // is sorted in place with LayerOrderComparator and its first item is returned with weight
        // set to 0. With weights, a draw over the positive values picks a key, and the first item
        // whose adType equals it is returned with its weight field set to its index in items. Both
        // writes change the shared config objects.
        if (group == null || group.items == null || group.items.size() == 0) {
            return null;
        }
        AdGroupConfig.AdGroupItem result = null;
        AdGroupConfig.AdGroupItem layItem = new AdGroupConfig.AdGroupItem();
        String weight = group.weightConfig;
        try {
            if (TextUtils.isEmpty(weight)) {
                //no weight
                Collections.sort(group.items, new LayerOrderComparator(this));
                result = group.items.get(0);
                result.weight = 0;
            } else {
                // value:"key:weight,key:weight"
                Map<String, String> weightValueMap = parseKeyValueMap(weight, ",");
                //总权重
                int totalWeight = 0;
                for (Iterator<Map.Entry<String, String>> iter = weightValueMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, String> entry = iter.next();
                    if (Integer.parseInt(entry.getValue()) > 0) {
                        totalWeight += Integer.parseInt(entry.getValue());
                    }
                }
                //检测总权重(Check the total weight)
                if (totalWeight > 0) {
                    AdLog.trace("AdStrategy", "getLayer", null, null, null, " get layer，weight total = " + totalWeight + " weight = " + weight);
                    //获取随机数
                    Random rand = new Random();
                    int ranNum = rand.nextInt(totalWeight);
                    //遍历(traversing)
                    int tmpNum = 0;
                    // Worked case: "layer1:1,layer2:3" gives a total of 4, and ranNum 2 passes at
                    // layer2 because 1+3 > 2. If the drawn key names no item, the loop goes on,
                    // since the running sum stays above ranNum, and the next positive key that
                    // matches an item is returned; with no match at all the result is null.
                    for (Iterator<Map.Entry<String, String>> iter = weightValueMap.entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry<String, String> entry = iter.next();
                        //权重值(The value of weight)
                        int weightValue = Integer.parseInt(entry.getValue());
                        if (weightValue <= 0) {
                            continue;
                        }
                        tmpNum = tmpNum + weightValue;
                        if (tmpNum > ranNum) {
                            String layer = entry.getKey();
                            if (!TextUtils.isEmpty(layer)) {
                                for (Iterator<AdGroupConfig.AdGroupItem> itemIter = group.items.iterator(); itemIter.hasNext(); ) {
                                    layItem = itemIter.next();
                                    if (layer.equals(layItem.adType)) {
                                        layItem.weight = group.items.indexOf(layItem);
                                        return layItem;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    result = null;  //总权重为0
                }
            }
        } catch (Exception e) {
            AdLog.error(e);
            result = null;
        }
        return result;
    }

    //构建权重列表(Build Weight List)
    private List<AdData> buildWeightedList(Map<String, String> weightMap, String type, String page) {

        // Builds AdData entries for positive weights only, each with name, type, page and weight,
        // sorted with AdWeightComparator. A null or empty map gives an empty list; a non-numeric
        // weight throws from the first parse, which sits outside the inner try.
        List<AdData> dataList = new ArrayList<AdData>();
        if (weightMap == null || weightMap.size() == 0) {
            return dataList;
        }
        //对NULL,0,-1忽略值(Ignore values for null, 0, -1)
        for (Map.Entry<String, String> entry : weightMap.entrySet()) {
            int weight = Integer.parseInt(entry.getValue());
            if (weight > 0) {
                AdData data = new AdData();
                try {
                    data.name = entry.getKey();
                    data.type = type;
                    data.page = page;
                    data.weight = Integer.parseInt(entry.getValue());
                } catch (Exception e) {
                    data.weight = 1;
                }
                dataList.add(data);
            }
        }
        Collections.sort(dataList, new AdWeightComparator(this));
        return dataList;
    }

    //按照价格和层次获取广告数据
    private AdData getAdDataWithPriceAndLayer(Map<String, String> weightValueMap, List<PricedAd> pricedAds, String type, String page, String layerId, String layerOrder) {
        AdData ad = null;
        // Without a layer id no price comparison happens, and the caller moves on to order or
        // weight.
        if (TextUtils.isEmpty(layerId)) {
            return ad;
        }
        List<PricedAd> priceList = new ArrayList<PricedAd>();
        // Each name in the weight map is looked up in the slot map for the type, whatever its
        // weight value. A slot joins the price list when it is among pricedAds, sits in the
        // requested layer and has a price above 0.
        for (Iterator<Map.Entry<String, String>> iter = weightValueMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            if ("interstitial".equals(type)) {
                //bidding ad
                if (FacebookBiddingManager.getInstance().getBidPrice() > 0 && !priceList.contains(FacebookBiddingManager.getInstance())) {
                    priceList.add(FacebookBiddingManager.getInstance());
                }
                InterstitialSlot slot = AdSlotManager.interstitialSlots.get(entry.getKey());
                //must exist
                if (slot != null && pricedAds.contains(slot) && layerId.equals(slot.getLayer())) {
                    if (slot.getPrice() > 0) {
                        priceList.add(slot);
                    }
                }
            }
            if ("native".equals(type)) {
                NativeSlot slot = AdSlotManager.nativeSlots.get(entry.getKey());
                if (slot != null && pricedAds.contains(slot) && layerId.equals(slot.getLayer())) {
                    if (slot.getPrice() > 0) {
                        priceList.add(slot);
                    }
                }
            }
            if ("banner".equals(type)) {
                BannerSlot slot = AdSlotManager.bannerSlots.get(entry.getKey());
                if (slot != null && pricedAds.contains(slot) && layerId.equals(slot.getLayer())) {
                    if (slot.getPrice() > 0) {
                        priceList.add(slot);
                    }
                }
            }
            if ("video".equals(type)) {
                VideoSlot slot = AdSlotManager.videoSlots.get(entry.getKey());
                if (slot != null && pricedAds.contains(slot) && layerId.equals(slot.getLayer())) {
                    if (slot.getPrice() > 0) {
                        priceList.add(slot);
                    }
                }
            }
        }
        ad = getAdDataWithPrice(priceList, weightValueMap, type, page, layerOrder);
        return ad;
    }

    //从带有价格广告格获取广告数据
    private AdData getAdDataWithPrice(List<PricedAd> adPriceArray, Map<String, String> adWeight, String type, String page, String layerOrder) {
        // Picks among priced slots. With several, they are sorted with AdPriceDescComparator and
        // entry 0 is treated as the top price; every entry with that same price and a weight joins
        // the tie map. A lone top ad is returned directly unless it is "fbidding", which starts a
        // bidding load and passes the choice to the next price. Ties drop "fbidding" and go to
        // getAdDataWhenPriceEqual.
        AdData data = null;
        AdLog.trace("AdStrategy", "getAdDataWithPrice", null, type, page, " the length of ad Array which has price == " + adPriceArray.size());
        if (adPriceArray == null || adPriceArray.size() == 0) {
            return data;
        }
        data = new AdData();
        Map<String, String> sameItemsMap = new HashMap<String, String>();
        try {
            if (adPriceArray.size() > 1) {
                StringBuffer sbf = new StringBuffer();
                for (Iterator<PricedAd> iter = adPriceArray.iterator(); iter.hasNext(); ) {
                    PricedAd item = iter.next();
                    sbf.append(", adName = " + item.getName() + " price = " + item.getPrice());
                }
                AdLog.trace("AdStrategy", "getAdDataWithPrice", null, type, page, sbf.toString());
                Collections.sort(adPriceArray, new AdPriceDescComparator(this));
                //compare price with the first one
                Float highestPrice = adPriceArray.get(0).getPrice();
                // Entry 0 always enters the tie map, even when the weight map lacks it; the loop's
                // later put for the same key only repeats it.
                sameItemsMap.put(adPriceArray.get(0).getName(), adWeight.get(adPriceArray.get(0).getName()));
                for (Iterator<PricedAd> iter = adPriceArray.iterator(); iter.hasNext(); ) {
                    PricedAd item = iter.next();
                    if (item.getPrice().floatValue() == highestPrice.floatValue() && adWeight.containsKey(item.getName())) {
                        sameItemsMap.put(item.getName(), adWeight.get(item.getName()));
                    }
                }
                //打印相同的广告组(Print the same group of advertising)
                AdLog.trace("AdStrategy", "getAdDataWithPrice", null, type, page, " the length of maxPriceMap = " + sameItemsMap.size());
                // Worked case: prices a 2.0, b 2.0 and c 1.5 give ties {a, b}; prices a 2.0 and b
                // 1.0 leave a alone at the top.
                if (sameItemsMap.size() == 1) {
                    if ("fbidding".equals(adPriceArray.get(0).getName())) {
                        FacebookBiddingManager.getInstance().load();
                        AdLog.trace("AdStrategy", "getAdDataWithPrice", null, type, page, " the only ad is Facebook bidding，get the second highest priceMap");
                        // With "fbidding" at the top, the second entry decides. For fbidding 3.0,
                        // a 2.0 and b 2.0, the ties at 2.0 are {a, b} and go to the tie-break.
                        // With exactly two entries the second name is returned without checking
                        // ties.
                        if (adPriceArray.size() > 2) {
                            Float secondHighestPrice = adPriceArray.get(1).getPrice();
                            sameItemsMap = new HashMap<String, String>();
                            sameItemsMap.put(adPriceArray.get(1).getName(), adWeight.get(adPriceArray.get(1).getName()));
                            for (Iterator<PricedAd> iter = adPriceArray.iterator(); iter.hasNext(); ) {
                                PricedAd item = iter.next();
                                if (item.getPrice().floatValue() == secondHighestPrice.floatValue() && adWeight.containsKey(item.getName())) {
                                    sameItemsMap.put(item.getName(), adWeight.get(item.getName()));
                                }
                            }
                            AdLog.trace("AdStrategy", "getAdDataWithPrice", null, type, page, " the length of second highest priceMap = " + sameItemsMap.size());
                            if (sameItemsMap.size() == 1) {
                                data.name = adPriceArray.get(1).getName();
                                data.type = type;
                                data.page = page;
                                return data;
                            }
                            //check price and layerOrder
                            data = getAdDataWhenPriceEqual(sameItemsMap, type, page, layerOrder);
                            return data;
                        } else {
                            data.name = adPriceArray.get(1).getName();
                            data.type = type;
                            data.page = page;
                            return data;
                        }
                    }
                    data.name = adPriceArray.get(0).getName();
                    data.type = type;
                    data.page = page;
                    return data;
                } else {
                    //按层次获取(Gets by levels)
                    //按权重获取(Gets by weight)
                    if (sameItemsMap.containsKey("fbidding")) {
                        sameItemsMap.remove("fbidding");
                    }
                    data = getAdDataWhenPriceEqual(sameItemsMap, type, page, layerOrder);
                    return data;
                }
            } else {
                if (adPriceArray.size() == 1) {
                    AdLog.trace("AdStrategy", "getAdDataWithPrice", null, type, page, " adName = " + adPriceArray.get(0).getName() + " price = " + adPriceArray.get(0).getPrice());
                    // A lone "fbidding" starts a bidding load and is passed over, as at the top of a longer list.
                    if ("fbidding".equals(adPriceArray.get(0).getName())) {
                        FacebookBiddingManager.getInstance().load();
                    } else {
                        data.name = adPriceArray.get(0).getName();
                        data.type = type;
                        data.page = page;
                        return data;
                    }
                }
            }
        } catch (Exception e) {
            AdLog.error(e);
        }
        // Reached for a lone "fbidding" and after an exception.
        return null;
    }

    //相同价格获取广告数据
    private AdData getAdDataWhenPriceEqual(Map<String, String> sameItemsMap, String type, String page, String layerOrder) {
        // When a layer order is given, the name at position orderCounts[type] (1-based) wins if it
        // is among the tied names. If it is not, or the order is used up, a weighted draw among
        // the ties decides. A missing count (getAdData only creates it for non-home pages) reads
        // as 1.
        AdData adData = new AdData();
        if (!TextUtils.isEmpty(layerOrder)) {
            String[] layerOrderArray = layerOrder.split(",");
            int orderCount = this.orderCounts.get(type) == null ? 1 : this.orderCounts.get(type);
            if (layerOrderArray.length >= orderCount) {
                //按照layerOrder一次轮训
                AdLog.trace("AdStrategy", "getAdDataWhenPriceIsEqual", null, type, page, " current layerOrder = " + layerOrderArray[orderCount - 1]);
                for (Iterator<Map.Entry<String, String>> iter = sameItemsMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, String> entry = iter.next();
                    if (entry.getKey().equals(layerOrderArray[orderCount - 1])) {
                        adData.name = entry.getKey();
                        adData.type = type;
                        adData.page = page;
                        return adData;
                    }
                }
            } else {
                AdLog.trace("AdStrategy", "getAdDataWhenPriceIsEqual", null, type, page, " current excess layerOrder is over!");
            }
        } else {
            AdLog.trace("AdStrategy", "getAdDataWhenPriceIsEqual", null, type, page, " current layerOrder is not found!");
        }
        // If the weighted draw over the tied names yields no name, the method returns null and the
        // caller goes on to its next step.
        AdData weightData = getWeightedAdData(sameItemsMap, type, page);
        if (weightData != null && !TextUtils.isEmpty(weightData.name)) {
            return weightData;
        }

        return null;
    }

    //Facebook Bidding data
    private AdData getBiddingAdData(String type, String page) {
        // Only interstitials use bidding here: when the bidding manager reports a loaded ad, its
        // name becomes the AdData name. For every other type, or when nothing is loaded, the name
        // stays empty and null is returned.
        AdData adData = new AdData();
        // check ready
        if ("interstitial".equals(type)) {
            if (FacebookBiddingManager.getInstance().isLoaded()) {
                adData.name = FacebookBiddingManager.getInstance().getAdName();
                adData.type = type;
                adData.page = page;
            }
        }
        if ("native".equals(type)) {
            //暂时不实现
        }
        if ("banner".equals(type)) {
            //暂时不实现
        }
        if ("video".equals(type)) {
            //暂时不实现
        }
        return TextUtils.isEmpty(adData.name) ? null : adData;
    }
}
