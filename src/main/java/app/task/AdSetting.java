/*
 * Adds a single string value to the fields inherited from AdItem.
 */
package app.task;

public class AdSetting extends AdItem {
    public String value;
}
