package com.yixia.camera.demo;

import android.app.Application;

import com.yixia.weibo.sdk.VCamera;

/**
 * The demo app's start: it hands itself to the SDK.
 */
public class DemoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		VCamera.initialize(this);
	}
}
