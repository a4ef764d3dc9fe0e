/*
 * The demo app's start in the Robolectric host: DemoApplication boots against the stand-in
 * server (StandInServer over stubs/catalogue), fetches its push message, and this prints the push
 * fields, what was scheduled, and what MessageService shows when the schedule fires.
 * Run: mvn -q test -Dtest=DemoStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package server;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.yixia.camera.demo.service.MessageService;
import com.yixia.weibo.sdk.VCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Sets AsyncTask work to run inline and starts the server before idling the main looper. It then
 * prints what was pushed and scheduled, runs the scheduled service once, and stops the server in
 * finally whatever was printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {

	@Test
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		StandInServer server = StandInServer.start(StandInServer.CATALOGUE);
		try {
			Application app = RuntimeEnvironment.getApplication();
			System.out.println("started " + app.getClass().getName() + " (" + app.getPackageName() + ")");
			shadowOf(getMainLooper()).idle();
			System.out.println("push text: " + VCamera.getNotificationText());
			System.out.println("push download url: " + VCamera.getDownloadUrl());
			System.out.println("push open url: " + VCamera.getOpenUrl());
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			if (alarm == null) {
				System.out.println("scheduled: nothing");
				return;
			}
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			System.out.println("scheduled: " + intent.getComponent().getClassName() + " with "
					+ MessageService.MESSAGE_TYPE_KEY + "=" + intent.getIntExtra(MessageService.MESSAGE_TYPE_KEY, -1)
					+ " every " + alarm.getIntervalMs() / 1000 + " s");
			Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
			Thread.sleep(200);
			shadowOf(getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			System.out.println("MessageService shows: " + (dialog != null && dialog.isShowing()
					? "a dialog" : "a notification or a download"));
		} finally {
			server.stop();
		}
	}
}
