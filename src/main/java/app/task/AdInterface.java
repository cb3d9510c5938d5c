/*
 * A single callback that records that the ad was seen.
 */
package app.task;

/**
 * An ad of the SDK's own (self view, interstitial, more, offer) as its listeners see it.
 */
public interface AdInterface {
    void trackImpression();
}
