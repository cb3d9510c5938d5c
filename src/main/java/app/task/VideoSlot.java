/*
 * Ad slot for a network's rewarded video; it passes the kind "video" and its AdData to AdSlot.
 */
package app.task;

import com.galrotix.sdk.ads.model.AdData;

/**
 * A network's rewarded video: show(activity); closing it completes it (AdListener.onAdLoadSucceeded).
 */
public class VideoSlot extends AdSlot {
    public VideoSlot(AdData adData) {
        super("video", adData);
    }
}
