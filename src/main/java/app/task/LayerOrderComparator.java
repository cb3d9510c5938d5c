/*
 * Orders items by adType using String.compareTo, character by character, so the first differing
 * character decides.
 */
package app.task;

import java.util.Comparator;

/**
 * Layers by name, so "layer1" comes before "layer2".
 */
public class LayerOrderComparator implements Comparator<AdGroupConfig.AdGroupItem> {
    public LayerOrderComparator(AdStrategy strategy) {
    }

    @Override
    public int compare(AdGroupConfig.AdGroupItem a, AdGroupConfig.AdGroupItem b) {
        return a.adType.compareTo(b.adType);
    }
}
