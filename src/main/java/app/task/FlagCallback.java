/*
 * Callback interface through which a single boolean result is handed back to the caller.
 */
package app.task;

public interface FlagCallback {
    void onResult(boolean result);
}
