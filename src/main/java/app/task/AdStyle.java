/*
 * Converts the fixed dp height to pixels by the display density and truncates: BANNER at density
 * 2.625 gives 131 px.
 */
package app.task;

import android.content.Context;

/**
 * How a self ad is laid out; the height is in dp.
 */
public enum AdStyle {
    NATIVE(250), BANNER(50);

    private final int heightDp;

    AdStyle(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeight(Context context) {
        return (int) (heightDp * context.getResources().getDisplayMetrics().density);
    }
}
