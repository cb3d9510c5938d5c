/*
 * Holds a list of group entries, each an AdItem naming one ad type with an integer weight.
 */
package app.task;

import java.util.List;

public class AdGroupConfig extends AdItem {
    /* 广告列表*/
    public List<AdGroupItem> items;

    public static class AdGroupItem extends AdItem {
        public String adType;
        public int weight;

        public String getAdType() {
            return adType;
        }
    }
}
