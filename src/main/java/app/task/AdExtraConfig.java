/*
 * Adds a name, value and label entry to the inherited AdItem fields.
 */
package app.task;

public class AdExtraConfig extends AdItem {
    public String name;
    public String value;
    public String label;
}
