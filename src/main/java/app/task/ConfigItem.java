/*
 * Immutable holder of one layout style string, set once in the constructor.
 */
package app.task;

/**
 * The configured layout style of a self ad type ("n1", "b1").
 */
public class ConfigItem {
    private String style;

    public ConfigItem(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }
}
