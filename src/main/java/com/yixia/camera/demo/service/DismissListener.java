/*
 * Negative-button handler for the service's message dialog: it only closes the dialog, and keeps
 * the service reference without using it.
 */
package com.yixia.camera.demo.service;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * 取消按钮的事件监听器
 */
final class DismissListener implements OnClickListener {
    final MessageService service;

    DismissListener(MessageService service) {
        this.service = service;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
