package com.yixia.weibo.sdk;

import android.hardware.Camera;

/**
 * Follows the camera's auto focus: when a focus ends, the focus is reset after RESET_FOCUS_DELAY
 * and face detection is started again through the listener.
 */
final class FocusManager implements Camera.AutoFocusCallback {

	interface Listener {
		void startFaceDetection();
	}

	static final long RESET_FOCUS_DELAY = 3000L;

	static final int STATE_IDLE = 0;
	static final int STATE_FOCUSED = 1;

	final Listener listener;

	private final FocusHandler handler;

	int state = STATE_IDLE;

	FocusManager(Listener listener) {
		this.listener = listener;
		this.handler = new FocusHandler(this);
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		state = STATE_FOCUSED;
		handler.sendEmptyMessageDelayed(0, RESET_FOCUS_DELAY);
	}

	void resetFocus() {
		state = STATE_IDLE;
	}
}
