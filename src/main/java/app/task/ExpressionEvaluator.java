/*
 * Evaluates rule conditions with a small recursive-descent parser and uses them to filter and pick
 * AdItems. Each call builds a fresh Parser over the text: orExpr calls andExpr, which calls term,
 * and term reads a key, an operator and a value, looks the key up in valueOf and compares. Any
 * parse error is caught in parse, logged and turned into false, so a broken rule never throws to
 * callers. Empty conditions are settled before parsing: they hold for item rules and not for
 * switches.
 */
package app.task;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The config's rule conditions. A condition is "key op value" terms joined by && and || (&&
 * binds tighter), with optional parentheses and a leading '!'. op is one of == != &gt; &lt; &gt;=
 * &lt;=; both sides that are numbers compare as numbers, others as text ignoring case. Quotes
 * around a value are optional. Keys:
 * type and page (the arguments), channel, level, region, lang, pkg, appv (AdConstants/the app) and osv
 * (the API level). An unknown key reads as "". A malformed condition is false.
 * Example: {@code type == banner && (page == home || osv >= 21)}.
 */
public class ExpressionEvaluator {

    /** The rule form: an empty condition holds. The last argument is unused. */
    public static boolean evaluate(String condition, String type, String page, Object extra) {
        return holds(condition, type, page, false);
    }

    private static boolean holds(String condition, String type, String page, boolean anyPage) {
        // Null, empty and all-blank conditions hold here, before any parsing.
        if (TextUtils.isEmpty(condition) || condition.trim().isEmpty()) return true;
        return parse(condition, type, page, anyPage);
    }

    /** The switch form (e.g. Constants.adTypeRule): an empty condition does not hold. */
    public static boolean evaluate(String condition, String type, String page) {
        if (TextUtils.isEmpty(condition) || condition.trim().isEmpty()) return false;
        return parse(condition, type, page, false);
    }

    public static boolean matchesCondition(String condition, String type) {
        return evaluate(condition, type, null, null);
    }

    /**
     * The items whose condition holds (an empty condition holds); a new list, never null. Without
     * a page (at parse time) a term on the page holds: selectItem evaluates it with the page.
     */
    public static List<AdItem> filterByCondition(List<AdItem> items, String type) {
        return filterByCondition(items, type, null);
    }

    public static List<AdItem> filterByCondition(List<AdItem> items, String type, String page) {
        List<AdItem> result = new ArrayList<>();
        if (items == null) return result;
        for (AdItem item : items) {
            // A null page switches on anyPage, so page terms are passed over here instead of
            // failing against a missing page.
            if (item != null && holds(item.condition, type, page, page == null)) result.add(item);
        }
        return result;
    }

    /**
     * The index of the item with the highest priority among those whose condition holds; the
     * earliest wins a tie; -1 when none holds. A null priority counts as 0.
     */
    public static int selectIndex(List<AdItem> items, String type, String page, Object extra) {
        int best = -1;
        // The best == -1 test below lets the first holding item win even with a negative priority,
        // and the strict > keeps the earliest of equal priorities. Example: priorities null, 5, 5,
        // all holding, pick index 1.
        int bestPriority = 0;
        if (items == null) return best;
        for (int i = 0; i < items.size(); i++) {
            AdItem item = items.get(i);
            if (item == null || !evaluate(item.condition, type, page, null)) continue;
            int priority = item.priority == null ? 0 : item.priority;
            if (best == -1 || priority > bestPriority) {
                best = i;
                bestPriority = priority;
            }
        }
        return best;
    }

    public static AdItem selectItem(List<AdItem> items, String page) {
        // type is passed as null, so a type term here compares against "".
        int index = selectIndex(items, null, page, null);
        return index == -1 ? null : items.get(index);
    }

    // ---- parser ----

    private static boolean parse(String condition, String type, String page, boolean anyPage) {
        try {
            Parser parser = new Parser(condition, type, page, anyPage);
            boolean value = parser.orExpr();
            parser.skipSpaces();
            // Rejects leftovers such as "a == 1 b", where the parser stops after a complete
            // expression with text still unread.
            if (parser.pos != condition.length()) throw new IllegalArgumentException("trailing text");
            return value;
        } catch (RuntimeException e) {
            AdLog.warn("ExpressionEvaluator bad condition \"" + condition + "\": " + e.getMessage());
            return false;
        }
    }

    static String valueOf(String key, String type, String page) {
        // Keys match ignoring case; "type" and "page" may return null, which compare treats as "".
        switch (key.toLowerCase()) {
            case "type": return type;
            case "page": return page;
            case "channel": return AdConstants.channel;
            case "level": return String.valueOf(AdConstants.level);
            // An empty configured region falls back to the locale country from DeviceInfo.
            case "region": return TextUtils.isEmpty(AdConstants.region) ? DeviceInfo.getCountry() : AdConstants.region;
            case "lang": return AdConstants.language;
            case "pkg": return AppContext.mApp == null ? "" : AppContext.mApp.getPackageName();
            case "appv": return AppContext.mApp == null ? "" : DeviceInfo.getAppVersion(AppContext.mApp);
            case "osv": return String.valueOf(Build.VERSION.SDK_INT);
            default: return "";
        }
    }

    private static final class Parser {
        final String text;
        final String type;
        final String page;
        final boolean anyPage;
        /**
         * Index of the next unread character; readers only ever move it forward.
         */
        int pos;

        Parser(String text, String type, String page, boolean anyPage) {
            this.text = text;
            this.type = type;
            this.page = page;
            this.anyPage = anyPage;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        boolean take(String token) {
            skipSpaces();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        // Both sides are always parsed, so a malformed right side fails even when the left decides.
        boolean orExpr() {
            boolean value = andExpr();
            while (take("||")) value = andExpr() | value;
            return value;
        }

        boolean andExpr() {
            boolean value = term();
            while (take("&&")) value = term() & value;
            return value;
        }

        boolean term() {
            if (take("(")) {
                boolean value = orExpr();
                if (!take(")")) throw new IllegalArgumentException("missing )");
                return value;
            }
            // ! applies to the next term only, so "!a == 1 && b == 2" negates just the first
            // comparison.
            if (take("!") ) return !term();
            String key = word();
            String op = operator();
            String expected = word();
            // && binds before ||: with anyPage a page term is true without reading the page;
            // otherwise the key's value is compared.
            return anyPage && "page".equalsIgnoreCase(key) || compare(valueOf(key, type, page), op, expected);
        }

        String operator() {
            // Two-character operators are tried first so ">=" is not read as ">" followed by a
            // value starting with '='; a lone "=" acts like "==".
            for (String op : new String[]{"==", "!=", ">=", "<=", ">", "<", "="}) {
                if (take(op)) return op;
            }
            throw new IllegalArgumentException("operator expected at " + pos);
        }

        String word() {
            skipSpaces();
            // A quoted value may hold spaces and operator characters, so 'a && b' reads as one
            // word; the quotes themselves are dropped.
            if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
                char quote = text.charAt(pos);
                int end = text.indexOf(quote, pos + 1);
                if (end < 0) throw new IllegalArgumentException("unclosed quote");
                String word = text.substring(pos + 1, end);
                pos = end + 1;
                return word;
            }
            int start = pos;
            while (pos < text.length() && "=!<>&|() \t\"'".indexOf(text.charAt(pos)) < 0) pos++;
            if (start == pos) throw new IllegalArgumentException("word expected at " + pos);
            return text.substring(start, pos);
        }

        static boolean compare(String actual, String op, String expected) {
            if (actual == null) actual = "";
            int cmp;
            try {
                // Numbers are tried first so that "9" < "21" holds, where text order would put "9"
                // after "21". An empty or non-numeric side throws and falls back to text order
                // ignoring case.
                cmp = Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
            } catch (NumberFormatException e) {
                cmp = actual.compareToIgnoreCase(expected);
            }
            switch (op) {
                case "==":
                case "=": return cmp == 0;
                case "!=": return cmp != 0;
                case ">": return cmp > 0;
                case "<": return cmp < 0;
                case ">=": return cmp >= 0;
                // Only "<=" reaches here, since operator returns one of the seven listed
                // operators.
                default: return cmp <= 0;
            }
        }
    }
}
