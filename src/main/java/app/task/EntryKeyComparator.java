/*
 * Orders map entries by the natural String order of their keys, which is case-sensitive, so "B"
 * sorts before "a"; values play no part.
 */
package app.task;

import java.util.Comparator;
import java.util.Map;

/**
 * Map entries by key.
 */
public class EntryKeyComparator implements Comparator<Map.Entry<String, String>> {
    public EntryKeyComparator(AdStrategy strategy) {
    }

    @Override
    public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
        return a.getKey().compareTo(b.getKey());
    }
}
