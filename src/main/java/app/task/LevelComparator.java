/*
 * Integer.compare with the arguments swapped sorts in descending order without subtraction
 * overflow; equal priorities compare as 0.
 */
package app.task;

import java.util.Comparator;

/**
 * Level rules by priority, highest first.
 */
public class LevelComparator implements Comparator<AdItem> {
    public LevelComparator(AdStrategy strategy) {
    }

    @Override
    public int compare(AdItem a, AdItem b) {
        return Integer.compare(b.priority, a.priority);
    }
}
