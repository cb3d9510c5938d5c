/*
 * Shows a dialog with a reward message and reports which control the user tapped to a listener
 * supplied by the caller. The four-argument constructor stores the message and listener. onCreate
 * inflates the layout, turns off dismissal on outside taps, fills the fixed texts from
 * TaskResources and then appends the stored message. The button reports true and the close icon
 * reports false. The dialog never dismisses itself on a click, so closing it is left to the
 * listener.
 */
package com.galrotix.sdk.task.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotix.sdk.R;

import app.task.TaskDialogClickListener;
import app.task.TaskResources;

public class TaskRewardsMsgDialog extends Dialog implements View.OnClickListener {

    private TextView tvButton,tvRewardsMsg,tvCongratulation;
    private ImageView ivClose;
    /**
     * Set only by the four-argument constructor; the other constructors leave it null.
     */
    private String mMsg;
    /**
     * Set only by the four-argument constructor, together with the message; onClick reports both
     * controls through it.
     */
    private TaskDialogClickListener dialogListener;

    public TaskRewardsMsgDialog(@NonNull Context context) {
        super(context);
    }

    public TaskRewardsMsgDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected TaskRewardsMsgDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public TaskRewardsMsgDialog(Context context, int themeResId, String msg , TaskDialogClickListener listener){
        super(context , themeResId);
        mMsg = msg;
        dialogListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.galrotix_rewardsmsg_dialog);
        // A tap outside the dialog does not close it, so the user has to pick the button or the
        // close icon.
        this.setCanceledOnTouchOutside(false);
        initView();
        // Runs after initView because it needs the message view that initView looks up.
        setRewardsMsg();
    }

    private void initView() {
        tvButton = (TextView) findViewById(R.id.galrotix_tvButton);
        tvRewardsMsg = (TextView) findViewById(R.id.galrotix_tv_rewards_msg);
        tvCongratulation = (TextView) findViewById(R.id.galrotix_tv_congratulations);
        ivClose = (ImageView) findViewById(R.id.galrotix_ivClose);
        if (tvCongratulation != null)
            tvCongratulation.setText(TaskResources.getCongratulationText());
        if (tvButton != null)
            tvButton.setText(TaskResources.getButtonText());
        tvButton.setOnClickListener(this);
        ivClose.setOnClickListener(this);
    }

    private void setRewardsMsg() {
        if (tvRewardsMsg != null){
            // The message is appended directly after the prefix, so the caller supplies any
            // leading space, as showRewardsMsg does with " 6 coins".
            tvRewardsMsg.setText(TaskResources.getRewardsMsgPrefix() + mMsg);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null){
            int id = v.getId();
            if (id == R.id.galrotix_tvButton) {
                // The task argument is always null here; true marks the main button and false
                // marks the close icon.
                dialogListener.onClick(this,null, true);
            }else if (id == R.id.galrotix_ivClose){
                dialogListener.onClick(this,null, false);
            }
        }
    }
}
