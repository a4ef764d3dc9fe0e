/*
 * Calls stopAll on the DownloaderService whenever a wifi state broadcast reports any state other
 * than enabled.
 */
package com.yixia.weibo.sdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.lang.ref.WeakReference;

final class WifiStateReceiver extends BroadcastReceiver {

    /**
     * Held weakly so the receiver does not keep the service alive; once the service is collected,
     * broadcasts are ignored.
     */
    private WeakReference<DownloaderService> serviceRef;

    WifiStateReceiver(DownloaderService downloaderService) {
        this.serviceRef = new WeakReference<DownloaderService>(downloaderService);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final DownloaderService service = serviceRef.get();
        if (service == null)
            return;

        // stop all downloads unless wifi is enabled
        final int state = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
        switch (state) {
            default:
                service.stopAll();
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                break;
        }

    }
}
