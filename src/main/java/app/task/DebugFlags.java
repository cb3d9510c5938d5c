/*
 * Holds one global switch, off by default, for self-ad event reporting.
 */
package app.task;

public class DebugFlags {
    /** Reports self-ad shows and clicks to the server when true. */
    public static boolean enabled = false;
}
