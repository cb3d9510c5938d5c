/*
 * Holds the app's ad-control settings as one shared instance and decides whether, and how often,
 * each ad type may show. parseConfig reads the stored app data JSON and fills the fields from its
 * adtype_ctrl block. It also takes a video_task split ratio and an A/B ad block, and passes that
 * block to AdStrategy. The query methods then read whatever the last parse left. Ad decisions come
 * from rollWeightedRule, which takes the highest-priority rule that matches the ad type and
 * condition and rolls its "a:b" weight. resolveAdMode separately rolls splitRatio into one of two
 * lanes and falls back to the other lane when the first cannot serve.
 */
package app.task;

import android.text.TextUtils;

import com.galrotix.sdk.ads.model.AdData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    /**
     * Created eagerly; parseConfig overwrites fields on this one object in place, so every caller
     * of getInstance sees the values from the latest parse.
     */
    private static AdConfig instance = new AdConfig();

    /** 是否互斥，banner/native, banner/interstitial, native/interstitial */
    public int bannerNativeMutex;
    public int bannerInterstitialMutex;
    public int nativeInterstitialMutex;
    /** 各广告超时时间 */
    public Map<String, String> adTimeout;
    public int adDelay;
    /** 不同广告类型的权重优先级配置 */
    public List<AdItem> adRules;
    /** <广告类型, 广告间隔> */
    public Map<String, String> adGap;
    /** 显示广告等级 */
    public Map<String, String> showAdLevels;
    /** <广告类型, 重试机制配置对象 > */
    public Map<String, JSONObject> adRetryCtrl;
    /**
     * Filled with optString, so it is an empty string rather than null when the key is missing.
     */
    public String vungleAutoCache;
    /** Banner样式，0 原来的样式，1 横幅大样式*/
    public int bannerStyle;
    /**
     * Read with optInt, so it becomes 0 whenever a parse runs without backpressed_ctrl.
     */
    public int backpressedCtrl;
    /** ad展示策略，取值 0、1、2 */
    public int adStrategyCtrl;
    /**ad切换流量：切换为1，默认为0*/
    public int adFlowCtrl;
    /** video_task 选中规则的权重，格式 a:b */
    public String splitRatio;
    /** <广告类型, 自有广告样式>, e.g. "native:n1,banner:b1" */
    public Map<String, String> adStyles = new HashMap<>();


    /**
     * Defaults hold until the first parse: all three mutex flags on, the large banner style (1),
     * strategy and flow at 0, and empty rule and map collections so lookups never meet null.
     */
    private AdConfig() {
        bannerNativeMutex = 1;
        bannerInterstitialMutex = 1;
        nativeInterstitialMutex = 1;
        adTimeout = new HashMap<>();
        adDelay = 0;
        backpressedCtrl = 0;
        bannerStyle = 1;
        this.adStrategyCtrl = 0;
        this.adFlowCtrl = 0;

        this.adRules = new ArrayList<>();
        this.adGap = new HashMap<>();
        this.showAdLevels = new HashMap<>();
        this.adRetryCtrl = new HashMap<>();
    }

    public static AdConfig getInstance() {
        return instance;
    }

    /**
     * Needs last_app_data stored first. The steps run in order inside one try, so a failure part
     * way (for example a missing cfg or adtype_ctrl object, which gives a null dereference) leaves
     * the earlier fields updated and the rest, including the AdStrategy hand-off, as they were.
     */
    public static void parseConfig() {
        String config = AppContext.store.getString("last_app_data");
        AdConfig adInfo = AdConfig.getInstance();
        try {
            JSONObject jsonObject = new JSONObject(config);
            JSONObject cfg = jsonObject.optJSONObject("cfg");
            // ad type config
            JSONObject adTypeCfg = cfg.optJSONObject("adtype_ctrl");
            // Lists and maps are replaced whole; a missing key gives an empty string, which
            // parseMap turns into an empty map.
            adInfo.adRules = adInfo.parseAdTypes(adTypeCfg.optJSONArray("ad_weight"));
            adInfo.adGap = parseMap(adTypeCfg.optString("ad_gap"), ",");
            adInfo.showAdLevels = parseMap(adTypeCfg.optString("show_ad_levels"), ",");
            adInfo.adStyles = parseMap(adTypeCfg.optString("ad_style"), ",");
            // ad delay
            adInfo.adDelay = adTypeCfg.optInt("ad_delay");
            // ad retry config
            adInfo.adRetryCtrl = adInfo.parseRetryCtrl(adTypeCfg.optJSONObject("ad_retry_ctrl"));
            //ad strategy
            if (adTypeCfg.has("ad_strategy_ctrl")) {
                // Optional keys keep their previous value when absent; present values are clamped,
                // so ad_strategy_ctrl 5 becomes 2 and -3 becomes 0.
                int strategyCtrl = adTypeCfg.optInt("ad_strategy_ctrl");
                if (strategyCtrl < 1) {
                    adInfo.adStrategyCtrl = 0;
                } else if (strategyCtrl > 1) {
                    adInfo.adStrategyCtrl = 2;
                } else {
                    adInfo.adStrategyCtrl = 1;
                }
            }
            //ad切换流量
            if (adTypeCfg.has("ad_flow_ctrl")) {
                int flowCtrl = adTypeCfg.optInt("ad_flow_ctrl");
                if (flowCtrl < 1) {
                    adInfo.adFlowCtrl = 0;
                } else {
                    adInfo.adFlowCtrl = 1;
                }
            }
            //banner style
            if (adTypeCfg.has("banner_style")) {
                // Positive values collapse to 1, while 0 and negatives are kept as given.
                adInfo.bannerStyle = adTypeCfg.optInt("banner_style");
                if (adInfo.bannerStyle > 0) {
                    adInfo.bannerStyle = 1;
                }
            }
            //banner与native互斥控制，默认互斥
            if (adTypeCfg.has("banner_native_mutex")) {
                // Any nonzero value, such as 2 or -1, is stored as 1; the two mutex keys below
                // follow the same rule.
                adInfo.bannerNativeMutex = adTypeCfg.optInt("banner_native_mutex");
                if (adInfo.bannerNativeMutex != 0) {
                    adInfo.bannerNativeMutex = 1;
                }
            }
            //banner与interstitial互斥控制，默认互斥
            if (adTypeCfg.has("banner_interstitial_mutex")) {
                adInfo.bannerInterstitialMutex = adTypeCfg.optInt("banner_interstitial_mutex");
                if (adInfo.bannerInterstitialMutex != 0) {
                    adInfo.bannerInterstitialMutex = 1;
                }
            }
            //native与interstitial互斥控制，默认互斥
            if (adTypeCfg.has("native_interstitial_mutex")) {
                adInfo.nativeInterstitialMutex = adTypeCfg.optInt("native_interstitial_mutex");
                if (adInfo.nativeInterstitialMutex != 0) {
                    adInfo.nativeInterstitialMutex = 1;
                }
            }
            if (adTypeCfg.has("ad_timeout")) {
                adInfo.adTimeout = parseMap(adTypeCfg.optString("ad_timeout"), ",");
            }
            // splitRatio keeps its old value when video_task yields no selectable rule.
            adInfo.parseVideoTask(adTypeCfg.optJSONArray("video_task"));

            adInfo.backpressedCtrl = adTypeCfg.optInt("backpressed_ctrl");
            adInfo.vungleAutoCache = adTypeCfg.optString("vungle_auto_cache");

            // The A/B choice takes precedence; the plain ad block is only the fallback.
            JSONObject adConfig = adInfo.selectTestAd(cfg);
            if (adConfig == null) {
                adConfig = cfg.optJSONObject("ad");
            }
            AdStrategy.getInstance().parseConfig(adConfig);
        } catch (Exception ex) {
            AdLog.error("json parse exception!", ex);
        }
    }

    /**
     * Chooses which ad block this install uses for the running test and persists the choice under
     * ad_test_id and ad_test_tid, so later parses return the same group while the test id stays
     * the same.
     */
    private JSONObject selectTestAd(JSONObject cfgObj) {
        JSONObject adObj;
        JSONArray adTests = cfgObj.optJSONArray("ad_test");
        String testId = cfgObj.optString("ad_test_id");
        adObj = cfgObj.optJSONObject("ad");

        // With no test configured, the stored choice is cleared so a later test starts fresh.
        if (adTests == null || adTests.length() == 0 || TextUtils.isEmpty(testId)) {
            AppContext.store.setString("ad_test_id", "");
            AppContext.store.setString("ad_test_tid", "");
            return adObj;
        }

        String selectedTestId = AppContext.store.getString("ad_test_id");
        if (testId.equals(selectedTestId)) {
            String tid = AppContext.store.getString("ad_test_tid");
            // A stored tid of "0" marks the control group, which uses the plain ad block.
            if ("0".equals(tid)) {
                return adObj;
            }
            JSONObject testAd = null;
            // Looks up the stored group by tid; if it no longer exists the loop ends and a new
            // group is rolled below.
            for (int i = 0; i < adTests.length(); i++) {
                try {
                    testAd = (JSONObject) adTests.get(i);
                    if (testAd.optString("tid").equals(tid)) {
                        return testAd;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // 未选过该测试或找不到已选分组时重新随机选择
        int selected = RandomUtil.nextInt(adTests.length() + 1);
        // The roll has one extra slot for the control group: 0 keeps the plain ad block and
        // records tid "0", any other value k takes test entry k-1. With two tests that gives three
        // outcomes.
        if (selected == 0) {
            adObj = cfgObj.optJSONObject("ad");
            AppContext.store.setString("ad_test_id", testId);
            AppContext.store.setString("ad_test_tid", "0");
        } else {
            selected -= 1;
            try {
                adObj = adTests.getJSONObject(selected);
                AppContext.store.setString("ad_test_id", testId);
                AppContext.store.setString("ad_test_tid", adObj.optString("tid"));
            } catch (JSONException e) {
                // If the picked entry is not an object, this falls back to the ad block without
                // saving a new choice, so the next parse rolls again.
                adObj = cfgObj.optJSONObject("ad");
                e.printStackTrace();
            }
        }
        return adObj;
    }

    /**
     * Builds one AdRule per array entry, with priority defaulting to 1 when absent; a
     * JSONException stops the loop and keeps the rules read so far.
     */
    private List<AdItem> parseRules(JSONArray array) {
        List<AdItem> list = new ArrayList<>();
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = (JSONObject) array.get(i);
                    AdRule item = new AdRule();
                    item.condition = obj.optString("condition");
                    item.priority = obj.optInt("priority", 1);
                    item.order = obj.optString("order");
                    item.weight = obj.optString("weight");
                    item.ecpmLevel = obj.optString("ecpmlevel");
                    item.video = obj.optString("video");
                    item.before = obj.optString("before");
                    item.switchFlag = obj.optInt("switch");
                    list.add(item);
                }
            } catch (JSONException e) {
                AdLog.error(e);
            }
        }
        return list;
    }

    /**
     * Lets ExpressionEvaluator pick one video_task rule and keeps its weight string, an "a:b"
     * ratio, as splitRatio for resolveAdMode.
     */
    private void parseVideoTask(JSONArray array) {
        List<AdItem> list = parseRules(array);
        if (list != null && list.size() > 0) {
            int index = ExpressionEvaluator.selectIndex(list, null, null, null);
            if (index != -1) {
                try {
                    splitRatio = list.get(index).weight;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Expands each ad_weight entry into one AdTypeRule per comma-separated type, all sharing
     * weight, condition and priority, so adtype "banner,native" yields two rules. Entries with an
     * empty adtype are skipped, and priority defaults to 0 here.
     */
    private List<AdItem> parseAdTypes(JSONArray array) {
        List<AdItem> list = new ArrayList<>();
        if (array != null && array.length() != 0) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = (JSONObject) array.get(i);
                    String adType = obj.optString("adtype");
                    if (TextUtils.isEmpty(adType))
                        continue;
                    String[] adTypes = adType.split(",");
                    String weight = obj.optString("weight");
                    String condition = obj.optString("condition");
                    int priority = obj.optInt("priority");
                    for (String item : adTypes) {
                        AdTypeRule adItem = new AdTypeRule();
                        adItem.adType = item;
                        adItem.weight = weight;
                        adItem.condition = condition;
                        adItem.priority = priority;
                        list.add(adItem);
                    }
                }
            } catch (JSONException e) {
                AdLog.error(e);
            }
        }
        return list;
    }

    /**
     * Copies each key of ad_retry_ctrl with its object value; a non-object value throws and ends
     * the copy, keeping the entries already added.
     */
    private Map<String, JSONObject> parseRetryCtrl(JSONObject obj) {
        Map<String, JSONObject> retryMap = new HashMap<>();
        if (obj != null) {
            try {
                Iterator<String> iterator = obj.keys();
                String key;
                while (iterator.hasNext()) {
                    key= iterator.next();
                    JSONObject json = obj.getJSONObject(key);
                    retryMap.put(key, json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retryMap;
    }

    /**
     * 生成map
     *
     * @param strData   字符串数据 tag1:val1,tag2:val2
     * @param splitChar 分隔字符串
     */
    private static Map<String, String> parseMap(String strData, String splitChar) {
        // splitChar is a regex for String.split. Each piece splits at its first colon, so "a:b:c"
        // maps a to "b:c". Pieces with no colon or an empty side are dropped, and a later
        // duplicate tag overwrites an earlier one.
        String[] datas = strData.split(splitChar);
        Map<String, String> map = new HashMap<>();
        for (String data : datas) {
            int colon = data.indexOf(":");
            if (colon != -1) {
                String tag = data.substring(0, colon);
                String val = data.substring(colon + 1);
                if (!(TextUtils.isEmpty(tag) || TextUtils.isEmpty(val))) {
                    map.put(tag, val);
                }
            }
        }
        return map;
    }

    /**
     * True only when the roll returns 1, meaning the second (PA) side of the weight wins; with
     * weight "3:1" that is about one call in four.
     */
    public boolean shouldShow(String adType, String controlType) {
        if (!AdConstants.networkAvailable) {
            return false;
        }
        return rollWeightedRule(adType, controlType, true) == 1;
    }

    /**
     * Enabled unless the roll returns -1, which for self ads means no matching rule, a malformed
     * weight, or a second (PA) part of 0 or below.
     */
    public boolean isSelfAdEnabled(String adType, String controlType) {
        boolean enabled = false;
        if (AdConstants.networkAvailable) {
            int roll = rollWeightedRule(adType, controlType, true);
            if (roll != -1) {
                enabled = true;
            }
            if (!enabled) {
                AdLog.debug("self ad is closed!");
            }
        }
        return enabled;
    }

    /** ad_weight 的开关：平台广告看 isAdAvailable，自有广告（fine_adboost）看 isSelfAdEnabled */
    public boolean isAdOpen(String adType, String controlType, AdData data) {
        return AdSlot.SELF.equals(data.name) ? isSelfAdEnabled(adType, controlType) : isAdAvailable(adType, controlType);
    }

    /**
     * Available unless the roll returns -1, which for platform ads means no matching rule, a
     * malformed weight, or a first (NPA) part of 0 or below.
     */
    public boolean isAdAvailable(String adType, String controlType) {
        boolean available = false;
        if (!AdConstants.networkAvailable) {
            AdLog.debug("has no network!");
        } else {
            int roll = rollWeightedRule(adType, controlType, false);
            if (roll != -1) {
                available = true;
            }
            if (!available) {
                AdLog.debug("ad is closed!");
            }
        }
        return available;
    }

    // 返回 -1 表示关闭，否则按权重返回 0 或 1
    private int rollWeightedRule(String adType, String controlType, boolean subAppEnable) {
        // Keeps rules whose condition holds for this ad type and control type and whose adType is
        // the type itself or "default", then uses the weight of the highest-priority one. Ties go
        // to the earliest rule, and a priority of -1 or lower never wins.
        if (adRules == null || adRules.size() == 0) {
            return -1;
        }

        List<AdItem> rulesItem = new ArrayList<>();
        for (int i = 0; i < adRules.size(); i++) {
            AdTypeRule item = (AdTypeRule) adRules.get(i);
            if (item == null) {
                continue;
            }

            // 条件判断
            if (!ExpressionEvaluator.evaluate(item.condition, adType, controlType, null)) {
                continue;
            }

            // 广告类型匹配
            if (!adType.equals(item.adType) && !"default".equals(item.adType)) {
                continue;
            }
            rulesItem.add(item);
        }

        int maxIndex = -1, max = -1;
        for (int i = 0; i < rulesItem.size(); i++) {
            if (rulesItem.get(i).priority.intValue() > max) {
                max = rulesItem.get(i).priority;
                maxIndex = i;
            }
        }

        String adWeight = null;
        if (maxIndex != -1) {
            adWeight = rulesItem.get(maxIndex).weight;
        }
        if (TextUtils.isEmpty(adWeight)) {
            return -1;
        }
        // The weight is "NPA:PA". A side at 0 or below decides without a roll: for self ads a PA
        // of 0 or below closes the ad and an NPA of 0 or below forces 1, and platform ads mirror
        // this.
        Random r = new Random();
        String[] data = adWeight.split(":");
        if (data == null || data.length != 2) {
            return -1;
        }
        // A non-numeric part throws NumberFormatException out to the caller.
        int adWeightNPA = Integer.parseInt(data[0]);
        int adWeightPA = Integer.parseInt(data[1]);
        if (subAppEnable && adWeightPA <= 0) {
            return -1;
        }
        if (subAppEnable && adWeightNPA <= 0) {
            return 1;
        }
        if (!subAppEnable && adWeightNPA <= 0) {
            return -1;
        }
        if (!subAppEnable && adWeightPA <= 0) {
            return 1;
        }
        // rand runs from 1 to NPA+PA. With "3:1", the values 1 to 3 (75%) give 0 for self ads and
        // 1 for platform ads, and 4 gives the opposite.
        int rand = r.nextInt(adWeightPA + adWeightNPA) + 1;
        if (subAppEnable) {
            return rand > adWeightNPA ? 1 : 0;
        } else {
            return rand > adWeightNPA ? 0 : 1;
        }
    }

    /**
     * Uses the type's own entry, then the "default" entry, then 0, and raises the result to at
     * least 1, or at least 30 for banner, so "banner:10" yields 30. BannerRefreshTask treats it as
     * seconds. A non-numeric value throws NumberFormatException.
     */
    public int getAdGap(String adType) {
        int adTypeGap = 0;
        if (adGap != null && adGap.size() > 0) {
            if (adGap.containsKey(adType)) {
                adTypeGap = Integer.parseInt(adGap.get(adType));
            } else if (adGap.containsKey("default")) {
                adTypeGap = Integer.parseInt(adGap.get("default"));
            }
        }
        if (adTypeGap < 1) {
            adTypeGap = 1;
        }
        if ("banner".equals(adType) && adTypeGap < 30) {
            adTypeGap = 30;
        }
        AdLog.debug("[AdType]=" + adType + " [gap]=" + adTypeGap);
        return adTypeGap;
    }

    /**
     * The configured self-ad style of the type, or null for the default layout.
     */
    public ConfigItem getConfig(String adType) {
        // Builds a new ConfigItem on each call from the ad_style entry.
        String style = adStyles.get(adType);
        return style == null ? null : new ConfigItem(style);
    }

    /**
     * 按 splitRatio 分层选择，返回 0 或 1，都不可用时返回 -1
     */
    public static int resolveAdMode(String adType) {
        // Lane 0 serves only when the type is on AdBlocklist and yields 0; lane 1 serves only when
        // the shared native ad is loaded and yields 1. The rolled lane is tried first, and the
        // other lane is a fallback only if its weight is positive. A roll of -1 matches no case
        // and returns -1.
        int result = -1;
        boolean isAdBlock = AdBlocklist.getInstance().contains(adType);
        boolean nativeAdLoaded = false;

        if(AdSlotManager.nativeAd != null){
            nativeAdLoaded = AdSlotManager.nativeAd.isLoaded();
        }

        int ratio = rollSplitRatio();
        switch(ratio){
            case 0:
                 if(isAdBlock){
                     return 0;
                 }else if(isRatioEnabled(1) && nativeAdLoaded){
                     result = 1;
                 }
                break;
            case 1:
                 if(nativeAdLoaded){
                     result = 1;
                 }else if(isRatioEnabled(0) && isAdBlock){
                     return 0;
                 }
                break;
        }
        return result;
    }

    /**
     * An empty splitRatio counts as "100:0", so lane 0 always wins. Both weights at or below 0
     * give -1, and a negative weight forces the other lane. Otherwise rand runs from 0 to sum-1
     * and lane 1 wins when rand >= first weight: "70:30" picks lane 1 for 70 to 99 (30%), and
     * "0:5" always picks lane 1.
     */
    private static int rollSplitRatio() {
        int result = -1;
        String showConfig = AdConfig.getInstance().splitRatio;
        if(TextUtils.isEmpty(showConfig)){
            showConfig = "100:0";
        }

        String[] config = showConfig.split(":");
        if(config == null || config.length != 2){
            return result;
        }

        int firstWeight = Integer.parseInt(config[0]);
        int secondWeight = Integer.parseInt(config[1]);

        if(firstWeight <= 0 && secondWeight <= 0){
            return result;
        }

        if(firstWeight < 0){
            return 1;
        }

        if(secondWeight < 0){
            return 0;
        }

        Random random = new Random();
        int rand = random.nextInt(secondWeight + firstWeight);

        if(rand >= firstWeight){
            return 1;
        }

        return 0;
    }

    /**
     * Parses splitRatio the same way as rollSplitRatio and reports whether the lane's weight is
     * positive; lanes other than 0 and 1 give false.
     */
    private static boolean isRatioEnabled(int lane){
        boolean isEnabled = false;

        String showConfig = AdConfig.getInstance().splitRatio;
        if(TextUtils.isEmpty(showConfig)){
            showConfig = "100:0";
        }

        String[] config = showConfig.split(":");
        if(config == null || config.length != 2){
            return isEnabled;
        }

        int firstWeight = Integer.parseInt(config[0]);
        int secondWeight = Integer.parseInt(config[1]);

        switch(lane){
            case 0:
                return firstWeight > 0;
            case 1:
               return  secondWeight > 0;
        }

        return isEnabled;
    }

}
