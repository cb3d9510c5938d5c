/*
 * Shows a loaded native view by adding it to the activity's content root and keeps it in
 * shownView, so a later show or hide can take it off again. Each show starts loading the next ad
 * at once.
 */
package app.task;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galrotix.sdk.ads.model.AdData;

/**
 * A network's native ad, shown as a view at a given place of the activity's content.
 */
public class NativeSlot extends AdSlot {
    private View shownView;

    public NativeSlot(AdData adData) {
        super("native", adData);
    }

    /** Puts the loaded ad at x,y (px) with the given size over the activity, then loads the next one. */
    public boolean show(Activity activity, int width, int height, int x, int y) {
        if (!isReady()) {
            return false;
        }
        View view = getView();
        if (view == null) {
            return false;
        }
        // Any earlier ad is taken off first, so at most one view from this slot is on screen.
        hide();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, layoutAt(width, height, x, y));
        shownView = view;
        if (SELF.equals(getName())) {
            // Only the self network's show is reported from here.
            AdCallbacks.listener.onAdShow(adData);
        }
        load();
        return true;
    }

    /** width x height at x,y (px) in a FrameLayout; a negative x centres it horizontally. */
    public static FrameLayout.LayoutParams layoutAt(int width, int height, int x, int y) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        // x = -1 gives a horizontally centred view with no left margin; x = 20 puts it 20 px from
        // the left edge.
        lp.gravity = Gravity.TOP | (x < 0 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
        lp.leftMargin = Math.max(x, 0);
        lp.topMargin = y;
        return lp;
    }

    public void hide() {
        if (shownView != null && shownView.getParent() != null) {
            ((ViewGroup) shownView.getParent()).removeView(shownView);
        }
        shownView = null;
    }
}
