/*
 * Both callbacks default to doing nothing, so a listener overrides only the ones it needs.
 */
package app.task;

/**
 * Adds the exit interstitial's two buttons to the SelfAdListener events.
 */
public abstract class InterstitialAdListener extends SelfAdListener {
    public void onNoClicked(AdInterface ad) {
    }

    public void onExitClicked(AdInterface ad) {
    }
}
