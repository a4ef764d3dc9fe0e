/*
 * Handles messages on the looper it is given. Codes other than 100 and 101 are ignored.
 */
package com.yixia.weibo.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 处理服务检查（100）与结束当前进程（101）消息的Handler。
 */
final class ProcessKillHandler extends Handler {

    ProcessKillHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
        case 100:
            VCamera.checkService();
            break;
        case 101:
            // Kills the process by its own pid, ending the whole app rather than just this thread.
            android.os.Process.killProcess(android.os.Process.myPid());
            break;
        }
    }

}
