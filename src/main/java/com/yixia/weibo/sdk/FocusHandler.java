package com.yixia.weibo.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that resets the focus of a FocusManager and restarts face detection.
 */
final class FocusHandler extends Handler {
	
    final FocusManager focusManager;

    FocusHandler(FocusManager manager) {
        focusManager = manager;
    }

    /**
     * Message 0 resets focus first, then restarts face detection through the manager's listener.
     * Other codes are ignored.
     */
    public final void handleMessage(Message message) {

        switch (message.what) {
            case 0:
                focusManager.resetFocus();
                focusManager.listener.startFaceDetection();
                break;
        }
    }

}
