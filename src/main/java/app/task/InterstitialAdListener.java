package app.task;

/**
 * Adds the exit interstitial's two buttons to the AdListener2 events.
 */
public abstract class InterstitialAdListener extends AdListener2 {
    public void onNoClicked(AdInterface ad) {
    }

    public void onExitClicked(AdInterface ad) {
    }
}
