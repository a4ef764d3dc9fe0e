/*
 * Background service that shows one message for each start, chosen by the integer extra under
 * MESSAGE_TYPE_KEY: a status-bar notification, a system-level alert dialog or a direct APK
 * download. onStart records the message time, copies the text and URLs from VCamera into fields,
 * then dispatches. The notification and the dialog both branch on isInstallMiaopai: when the
 * package is present they open openUrl, otherwise they route to downApk. The notification gets
 * there by restarting this service with the download type. The dialog listeners read openUrl and
 * downloadUrl directly, so they see whatever the latest onStart stored.
 */
package com.yixia.camera.demo.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;

import com.yixia.camera.demo.log.Logger;
import com.yixia.camera.demo.preference.PreferenceUtils;
import com.yixia.weibo.sdk.VCamera;
import com.yixia.weibo.sdk.download.DownloadApk;

import java.util.List;

public class MessageService extends Service {
    public static final String MESSAGE_TYPE_KEY = "messageTypeKey"; // 消息的key
    public static final int MESSAGE_TYPE_NOTIFICATION = 0; // 消息是通知
    public static final int MESSAGE_TYPE_DIALOG = 1; // 消息是提示框
    public static final int MESSAGE_TYPE_DOWNLOAD = 2; // 消息是下载

    /**
     * Fixed id, so each newly posted notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 10;
    private static final String MIAOPAI_PACKAGENAME = "com.yixia.videoeditor"; // 秒拍包名

    private int msgType; // 消息类型
    private DownloadApk downloadApkUtil; // 下载工具类
    private NotificationManager notificationManager; // 通知服务管理类

    /**
     * Package-private so DownloadOrOpenListener can read both URLs; both are set again on every
     * onStart.
     */
    String openUrl; // 通知打开连接
    String downloadUrl; // 消息下载连接
    private String notificationText; // 通知文字

    static Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.e("MessageService onCreate");
        // downApk relies on this instance, and the service lifecycle runs onCreate before any
        // onStart.
        downloadApkUtil = DownloadApk.getInstance(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.e("MessageService onStart");
        // a sticky restart after the process was killed brings no intent, and so no message
        if (intent == null)
            return;
        // Saved before the type is checked, so every start with a non-null intent counts, even one
        // with an unknown type.
        PreferenceUtils.putLastMessageTime(VCamera.getContext());
        notificationText = VCamera.getNotificationText();
        downloadUrl = VCamera.getDownloadUrl();
        openUrl = VCamera.getOpenUrl();
        // A missing extra defaults to 0, which is MESSAGE_TYPE_NOTIFICATION. Any value other than
        // 0, 1 or 2 falls through all branches and shows nothing.
        msgType = intent.getIntExtra(MESSAGE_TYPE_KEY, 0);
        if (msgType == MESSAGE_TYPE_NOTIFICATION) {
            showNotification();
        } else if (msgType == MESSAGE_TYPE_DIALOG) {
            showSystemDialog();
        } else if (msgType == MESSAGE_TYPE_DOWNLOAD) {
            downApk(downloadUrl);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.e("MessageService onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e("MessageService onDestroy");
    }

    /**
     * 判断是否安装秒拍
     */
    final boolean isInstallMiaopai() {
        // Scans every installed package with a case-insensitive name match; an empty list returns
        // false.
        List<PackageInfo> pinfo = VCamera.getContext().getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equalsIgnoreCase(MIAOPAI_PACKAGENAME))
                return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new Notification();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.when = System.currentTimeMillis();
        n.icon = android.R.drawable.ic_dialog_info;
        try {
            PendingIntent pendingIntent = null;
            if (isInstallMiaopai()) {
                Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                resultIntent.setData(Uri.parse(openUrl));

                // Request code 0 with FLAG_UPDATE_CURRENT means a later notification reuses this
                // PendingIntent and replaces its data.
                pendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                n.setLatestEventInfo(VCamera.getContext(),
                        notificationText, "打开秒拍",
                        pendingIntent);
            } else {
                // Tapping restarts this service with MESSAGE_TYPE_DOWNLOAD, so onStart calls
                // downApk with the downloadUrl current at that time.
                Intent resultIntent = new Intent(this, MessageService.class);
                resultIntent.putExtra(MessageService.MESSAGE_TYPE_KEY, MessageService.MESSAGE_TYPE_DOWNLOAD);
                pendingIntent = PendingIntent.getService(this, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                n.setLatestEventInfo(VCamera.getContext(),
                        notificationText, "下载秒拍",
                        pendingIntent);
            }

            notificationManager.notify(NOTIFICATION_ID, n);
        } catch (Exception e) {
            // Any failure while building or posting is only printed; the log line below still
            // runs.
            e.printStackTrace();
        }
        Logger.e("show notification");
    }

    public void showSystemDialog() {
        // The label matches what DownloadOrOpenListener will do, since both decide through
        // isInstallMiaopai.
        String btnText = isInstallMiaopai() ? "打开秒拍" : "下载秒拍";
        AlertDialog.Builder cus = new AlertDialog.Builder(VCamera.getContext());
        cus.setMessage(notificationText);
        cus.setPositiveButton(btnText, new DownloadOrOpenListener(this)).setNegativeButton("取消", new DismissListener(this));
        AlertDialog dialog = cus.create();
        // A Service has no activity window to attach the dialog to, so it needs this system window
        // type, which requires the system alert window permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 系统级别的对话框
        new DialogDismissThread(this, dialog).start();
    }

    /**
     * 开启下载
     */
    final void downApk(String url) {
        // Delegates to the DownloadApk instance from onCreate. Callers are onStart,
        // DownloadOrOpenListener and, through the restart intent, the notification tap.
        downloadApkUtil.downloadApk(url);
    }
}
