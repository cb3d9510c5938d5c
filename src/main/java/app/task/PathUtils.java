/*
 * Reduces a URL to a name usable as a single file, with no directory part.
 */
package app.task;

public class PathUtils {
    /**
     * The cache file name for a URL or name: its last path segment without the query, with
     * characters unsafe in file names replaced by '_'. "http://h/a/b.png?x=1" gives "b.png".
     */
    public static String toFileName(String url) {
        if (url == null) return "";
        String name = url;
        int q = name.indexOf('?');
        // The query is cut first so that a slash inside it cannot pick the segment: "a/b?c=d/e"
        // gives "b".
        if (q >= 0) name = name.substring(0, q);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
