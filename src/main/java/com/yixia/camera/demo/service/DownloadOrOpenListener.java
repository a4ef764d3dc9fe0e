/*
 * Positive-button handler for the service's message dialog. If the package is installed, it views
 * the service's openUrl in a new task; otherwise it downloads from downloadUrl. It then closes the
 * dialog.
 */
package com.yixia.camera.demo.service;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

/**
 * 点下载或者打开的监听器
 */
final class DownloadOrOpenListener implements OnClickListener {
    final MessageService service;

    DownloadOrOpenListener(MessageService service) {
        this.service = service;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (service.isInstallMiaopai()) {
            Intent resultIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the activity is started from a service context, which has
            // no task of its own.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            resultIntent.setData(Uri.parse(service.openUrl));
            service.startActivity(resultIntent);
        } else {
            service.downApk(service.downloadUrl);
        }
        dialog.dismiss();
    }
}
