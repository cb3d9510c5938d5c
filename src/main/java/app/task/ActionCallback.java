/*
 * Callback contract with two notifications, one for when something is shown and one for when it is
 * dismissed.
 */
package app.task;

public interface ActionCallback {
    void onShown();

    void onDismissed();
}
