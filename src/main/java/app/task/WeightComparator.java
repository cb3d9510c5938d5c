/*
 * Orders tasks by descending weight, so sorting puts the heaviest task first.
 */
package app.task;

import java.util.Comparator;

final class WeightComparator implements Comparator {
    public int compareByWeight(TaskInfo o1, TaskInfo o2) {
        return o2.getWeight().compareTo(o1.getWeight());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByWeight((TaskInfo) o1, (TaskInfo) o2);
    }

}
