/*
 * Exercises ExpressionEvaluator, which decides whether a condition string holds for a type and a
 * page and picks among AdItem entries by priority. The evaluate overloads share one grammar of ==,
 * !=, <, >=, !, &&, || and parentheses, but they differ on blank input. selectIndex, selectItem
 * and filterByCondition apply the same evaluation to each item's condition and then rank or filter
 * the items that hold.
 */
package app.task;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorTest {

    /**
     * Builds an AdItem with only the two fields these tests rely on; priority may be null.
     */
    private static AdItem item(String condition, Integer priority) {
        AdItem item = new AdItem();
        item.condition = condition;
        item.priority = priority;
        return item;
    }

    @Test
    public void emptyConditionHoldsForRulesButNotForTheSwitch() {
        assertTrue(ExpressionEvaluator.evaluate("", "banner", "home", null));
        assertTrue(ExpressionEvaluator.evaluate(null, null, null, null));
        assertTrue(ExpressionEvaluator.matchesCondition("", "native"));
        // TaskManager hides the task list when the adTypeRule switch holds.
        assertFalse(ExpressionEvaluator.evaluate(Constants.adTypeRule, null, null));
        assertFalse(ExpressionEvaluator.evaluate(" ", null, null));
    }

    @Test
    public void grammar() {
        assertTrue(ExpressionEvaluator.evaluate("type == banner", "banner", null, null));
        assertFalse(ExpressionEvaluator.evaluate("type != banner", "banner", null, null));
        // Quotes and case on the right side do not matter: 'BANNER' matches type banner.
        assertTrue(ExpressionEvaluator.evaluate("type == 'BANNER' && page == home", "banner", "home", null));
        assertFalse(ExpressionEvaluator.evaluate("type == banner && page == home", "banner", "game", null));
        // && binds tighter than ||; parentheses regroup.
        assertTrue(ExpressionEvaluator.evaluate("page == game || type == video && page == home", "banner", "game"));
        assertFalse(ExpressionEvaluator.evaluate("(page == game || type == video) && page == home", "banner", "game"));
        assertTrue(ExpressionEvaluator.evaluate("!(type == video)", "banner", null));
        // Numbers compare as numbers; an unknown key reads as "".
        assertTrue(ExpressionEvaluator.evaluate("osv >= 9", null, null));
        assertTrue(ExpressionEvaluator.evaluate("osv < 100", null, null));
        // level has no value, so it reads as "" and "" != 3 holds.
        assertTrue(ExpressionEvaluator.evaluate("level != 3", null, null));
        String old = AdConstants.channel;
        // Saved and restored around the check because AdConstants.channel is static and shared
        // with the other tests.
        AdConstants.channel = "gp";
        assertTrue(ExpressionEvaluator.evaluate("channel == gp", null, null));
        AdConstants.channel = old;
        // Malformed conditions are false in every form.
        assertFalse(ExpressionEvaluator.evaluate("type ==", "banner", null, null));
        assertFalse(ExpressionEvaluator.evaluate("type banner", "banner", null, null));
        assertFalse(ExpressionEvaluator.evaluate("(type == banner", "banner", null));
    }

    @Test
    public void selectionTakesTheHighestPriorityThatHolds() {
        // Indices 2, 3 and 4 share one condition with priorities 5, null and -1, so the choice
        // among them rests on priority alone.
        List<AdItem> items = new ArrayList<>(Arrays.asList(
                item("", 1),
                item("page == home", 5),
                item("page == game", 5),
                item("page == game", null),
                item("page == game", 9 - 10)));
        // For page home, items 0 (priority 1) and 1 (priority 5) hold, so index 1 wins; for game,
        // item 2 is the only 5 among 0, 2, 3 and 4; for shop, only the unconditioned item 0 holds.
        assertEquals(1, ExpressionEvaluator.selectIndex(items, null, "home", null));
        assertSame(items.get(2), ExpressionEvaluator.selectItem(items, "game"));
        assertSame(items.get(0), ExpressionEvaluator.selectItem(items, "shop"));
        // An empty list, or a list where nothing holds, gives -1 from selectIndex and null from
        // selectItem.
        assertEquals(-1, ExpressionEvaluator.selectIndex(new ArrayList<AdItem>(), null, null, null));
        assertNull(ExpressionEvaluator.selectItem(Arrays.asList(item("page == x", 1)), "y"));

        List<AdItem> kept = ExpressionEvaluator.filterByCondition(items, "banner", "game");
        // filterByCondition keeps every item that holds, in list order and whatever its priority,
        // so the null and -1 priorities stay.
        assertEquals(Arrays.asList(items.get(0), items.get(2), items.get(3), items.get(4)), kept);
        assertEquals(1, ExpressionEvaluator.filterByCondition(
                Arrays.asList(item("type == banner", 0), item("type == native", 0)), "banner").size());
    }
}
