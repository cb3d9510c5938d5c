/*
 * Forwards every click on a self ad's container or action button to SelfAdView.handleClick, so one
 * handler serves both views.
 */
package app.task;

import android.view.View;

/**
 * A click anywhere on a self ad (container or action button).
 */
public class ContainerClickListener implements View.OnClickListener {
    private final SelfAdView owner;

    public ContainerClickListener(SelfAdView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.handleClick();
    }
}
