/*
 * Comparing b against a reverses Float's natural order, so a price of 2.0 sorts before 0.5.
 */
package app.task;

import java.util.Comparator;

/**
 * Loaded ads by price, highest first.
 */
public class AdPriceDescComparator implements Comparator<PricedAd> {
    public AdPriceDescComparator(AdStrategy strategy) {
    }

    @Override
    public int compare(PricedAd a, PricedAd b) {
        return Float.compare(b.getPrice(), a.getPrice());
    }
}
