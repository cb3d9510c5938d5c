/*
 * Reads the listener and the view from the owner when run, not when created, so changes made in
 * between count.
 */
package app.task;

/**
 * Hands a built self-ad view to its listener.
 */
public class PostShowRunnable implements Runnable {
    private final SelfAdView owner;

    public PostShowRunnable(SelfAdView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.adListener.onAdLoaded(owner, owner.adView);
    }
}
