/*
 * Callbacks for the exit dialog's confirm and cancel choices.
 */
package com.galrotix.sdk;

/**
 * 退出弹窗的两个按钮
 */
public interface ExitListener {
	void onExit();

	void onNo();
}
