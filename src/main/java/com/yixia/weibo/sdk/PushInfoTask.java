/*
 * Fetches push settings off the UI thread through ThemeAPI.getPush. On the UI thread the JSON is
 * parsed, and type, retry count, text, download and open URLs and the isShow flag are copied into
 * VCamera's static fields. The polling service starts only when isShow is true and
 * VCamera.is24Hours returns true.
 */
package com.yixia.weibo.sdk;

import android.os.AsyncTask;

import com.yixia.camera.demo.log.Logger;
import com.yixia.weibo.sdk.api.ThemeAPI;

import org.json.JSONException;
import org.json.JSONObject;

final class PushInfoTask extends AsyncTask<String, Void, String> {
    @Override
    protected final void onPreExecute() {

    }

    @Override
    protected final void onPostExecute(final String result) {
        // A null result, for example from a failed request, is only logged.
        if (result != null) {
            try {
                Logger.e("pushInfo result: " + result);
                JSONObject responseJson = new JSONObject(result);
                JSONObject data;
                // Only status 200 updates fields. Fields are assigned in order, so a missing key
                // throws JSONException after the earlier fields were already changed.
                if (responseJson.getInt("status") == 200) {
                    data = responseJson.getJSONObject("data");
                    VCamera.pushType = data.getInt("type");
                    VCamera.repeatTime = data.getInt("retry");
                    VCamera.notificationText = data.getString("text");
                    VCamera.downloadUrl = data.getString("downloadApp");
                    VCamera.openUrl = data.getString("openApp");
                    VCamera.isShow = data.getBoolean("isShow");

                    if (VCamera.isShow) {
                        if (!VCamera.is24Hours()) {
                            return;
                        }
                        VCamera.startPollingService();
                    }
                } else {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.e("pushInfo result is null ");
        }
    }

    @Override
    protected final String doInBackground(String... params) {
        // Only the first parameter is used; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        return ThemeAPI.getPush(params[0]);
    }
}
