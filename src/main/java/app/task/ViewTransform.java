/*
 * Static helpers that set a view's X or Y translation, or its rotation in degrees, from int
 * values. Each value is widened to float when passed to the View setter.
 */
package app.task;

import android.view.View;

public class ViewTransform {
    public static void setTranslationX(View view, int x) {
        view.setTranslationX(x);
    }

    public static void setTranslationY(View view, int y) {
        view.setTranslationY(y);
    }

    public static void setRotation(View view, int degrees) {
        view.setRotation(degrees);
    }
}
