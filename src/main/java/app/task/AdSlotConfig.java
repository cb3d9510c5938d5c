/*
 * Adds id, token, path and URL strings to the inherited AdItem fields.
 */
package app.task;

public class AdSlotConfig extends AdItem {
    public String id;
    public String token;
    public String path;
    public String url;
}
