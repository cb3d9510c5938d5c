/*
 * Float.compare with the arguments swapped sorts in descending order: prices 2.5 and 1.0 put 2.5
 * first.
 */
package app.task;

import java.util.Comparator;

/**
 * Layer ad ids by price, highest first.
 */
public class PriceOrderComparator implements Comparator<AdPriceItem> {
    public PriceOrderComparator(AdStrategy strategy) {
    }

    @Override
    public int compare(AdPriceItem a, AdPriceItem b) {
        return Float.compare(b.price, a.price);
    }
}
