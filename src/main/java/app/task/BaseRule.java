/*
 * Plain holder for the interstitial delay rule: position weights, delay times and types, a
 * delay-first flag and a start position.
 */
package app.task;

import java.util.Map;

/**
 * The interstitial delay/position rule ("delay" in the interstitial strategy).
 */
public class BaseRule {
    public Map<String, String> posWeights;
    public Map<String, String> delayTimes;
    public Map<String, String> delayTypes;
    public boolean delayBefore;
    public int startPosition;
}
