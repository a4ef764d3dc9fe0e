package com.yixia.camera.demo.service;

import android.app.AlertDialog;

/**
 * Shows the message dialog on MessageService's handler and dismisses it there after SHOW_TIME_MS,
 * if it is still showing.
 */
final class DialogDismissThread extends Thread {
	static final long SHOW_TIME_MS = 10000L;

	final MessageService service;

	private final AlertDialog dialog;

	DialogDismissThread(MessageService service, AlertDialog dialog) {
		this.service = service;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		MessageService.handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
		MessageService.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		}, SHOW_TIME_MS);
	}
}
