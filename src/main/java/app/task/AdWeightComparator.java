/*
 * Comparing b to a puts weight 5 before weight 2; equal weights return 0.
 */
package app.task;

import com.galrotix.sdk.ads.model.AdData;

import java.util.Comparator;

/**
 * Ad candidates by weight, highest first.
 */
public class AdWeightComparator implements Comparator<AdData> {
    public AdWeightComparator(AdStrategy strategy) {
    }

    @Override
    public int compare(AdData a, AdData b) {
        return Integer.compare(b.weight, a.weight);
    }
}
