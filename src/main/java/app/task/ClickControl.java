/*
 * Plain holder for click rules as string maps: click control, close-button hiding and action.
 */
package app.task;

import java.util.Map;

/**
 * Click rules of interstitial or native ads ("click" in the strategy).
 */
public class ClickControl {
    public Map<String, String> clickCtrl;
    public Map<String, String> hideClose;
    public Map<String, String> action;
}
