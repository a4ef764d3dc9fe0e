/*
 * Checks the demo app's push message from fetch to display: a server backed by a temporary
 * catalogue folder answers with the push JSON, the app schedules an alarm for MessageService, and
 * the service shows a notification or a dialog, or downloads and installs an apk, depending on the
 * message type. Background tasks run inline and the main looper is idled by hand, so each step is
 * done before the next assertion. Each test gets a fresh catalogue and server, stopped afterwards.
 */
package com.yixia.weibo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.yixia.camera.demo.preference.PreferenceUtils;
import com.yixia.camera.demo.service.MessageService;
import com.yixia.weibo.sdk.download.DownloadApk;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StandInServer;
import server.TestCatalogue;

/** The demo app's push message: fetched at start, scheduled, and shown by MessageService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	private TestCatalogue catalogue;

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// AsyncTask work runs on the calling thread, so it finishes within the looper idles the
		// tests perform.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		app = RuntimeEnvironment.getApplication();
		// DownloadApk keeps the context of the first MessageService of the process: a new app per test needs a new one
		java.lang.reflect.Field instance = DownloadApk.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The owner is null because the field is static.
		instance.set(null, null);
		// A fresh folder for each test, so a push written by one test cannot reach another.
		catalogue = new TestCatalogue(tmp.newFolder());
		server = catalogue.serve();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void push(int type, boolean isShow) throws Exception {
		// The text embeds the type, so tests can tell which message was shown; isShow decides
		// whether anything gets scheduled.
		catalogue.write("m/sdkpush.json", "{\"com.yixia.camera\": {\"type\": " + type + ", \"retry\": 60, "
				+ "\"text\": \"Message " + type + "\", \"downloadApp\": \"http://api.video-app.example/files/app.apk\", "
				+ "\"openApp\": \"yixia://open\", \"isShow\": " + isShow + "}}");
	}

	private ScheduledAlarm scheduled() {
		// Null when no alarm is pending, which the tests use to show that nothing was scheduled.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** Boots with the push of this type and fires the schedule: MessageService starts with it. */
	private void startMessage(int type) throws Exception {
		push(type, true);
		// Idling lets the app fetch the new push and set its alarm.
		shadowOf(getMainLooper()).idle();
		Intent intent = shadowOf(scheduled().operation).getSavedIntent();
		// Starts the service with the alarm's own saved intent, as the alarm firing would.
		Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
		// The service must have stored the time of the message it handled.
		assertTrue(PreferenceUtils.getLastMessageTime(app) > 0);
	}

	private void installEditor() {
		// Registering this package makes the editor count as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.yixia.videoeditor";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void startSchedulesTheServersMessage() {
		// Without push(), the server's own message is used: the test expects type 1, an hourly
		// repeat, and its text and link.
		shadowOf(getMainLooper()).idle();

		ScheduledAlarm alarm = scheduled();
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MessageService.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra(MessageService.MESSAGE_TYPE_KEY, -1));
		assertEquals(3600 * 1000L, alarm.getIntervalMs());
		assertEquals("Try the video editor", VCamera.getNotificationText());
		assertEquals("yixia://open", VCamera.getOpenUrl());
	}

	@Test
	public void nothingIsScheduledWhenHiddenRecentOrRefused() throws Exception {
		// With isShow false the text is still taken, but no alarm is set.
		push(0, false);
		shadowOf(getMainLooper()).idle();
		assertNull(scheduled());
		assertEquals("Message 0", VCamera.getNotificationText());

		push(0, true);
		// A message time just stored counts as recent, so checkService must not schedule again
		// even though isShow is true.
		PreferenceUtils.putLastMessageTime(app);
		VCamera.checkService();
		shadowOf(getMainLooper()).idle();
		assertTrue(VCamera.isShow);
		assertNull(scheduled());

		// An empty reply carries no message, so the text set before stays.
		catalogue.write("m/sdkpush.json", "{}");
		VCamera.notificationText = "kept";
		VCamera.checkService();
		shadowOf(getMainLooper()).idle();
		assertEquals("kept", VCamera.getNotificationText());
	}

	@Test
	public void notificationOpensTheEditorOrDownloadsIt() throws Exception {
		startMessage(MessageService.MESSAGE_TYPE_NOTIFICATION);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 10 is the one the service posts; its title is the push text.
		Notification n = shadowOf(manager).getNotification(10);
		assertEquals("Message 0", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent download = shadowOf(n.contentIntent).getSavedIntent();
		// Without the editor, tapping starts MessageService again with the download type.
		assertTrue(shadowOf(n.contentIntent).isServiceIntent());
		assertEquals(MessageService.MESSAGE_TYPE_DOWNLOAD, download.getIntExtra(MessageService.MESSAGE_TYPE_KEY, -1));

		// With the editor installed, the same message opens the link in an activity instead.
		installEditor();
		startMessage(MessageService.MESSAGE_TYPE_NOTIFICATION);
		n = shadowOf(manager).getNotification(10);
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertEquals(Uri.parse("yixia://open"), shadowOf(n.contentIntent).getSavedIntent().getData());

		// the system restarts the sticky service with no intent: no message
		manager.cancelAll();
		// onStartCommand is called directly so that the intent really is null.
		Robolectric.buildService(MessageService.class).create().get().onStartCommand(null, 0, 1);
		assertNull(shadowOf(manager).getNotification(10));
	}

	@Test
	public void dialogOpensTheEditorOrOnlyCloses() throws Exception {
		installEditor();
		startMessage(MessageService.MESSAGE_TYPE_DIALOG);
		AlertDialog dialog = awaitDialog();
		assertEquals("Message 1", shadowOf(dialog).getMessage().toString());
		// The positive button closes the dialog and opens the link; the negative one below only
		// closes it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(Uri.parse("yixia://open"), shadowOf(app).getNextStartedActivity().getData());

		startMessage(MessageService.MESSAGE_TYPE_DIALOG);
		dialog = awaitDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unansweredDialogIsDismissedAfterItsTime() throws Exception {
		startMessage(MessageService.MESSAGE_TYPE_DIALOG);
		AlertDialog dialog = awaitDialog();
		// Still shown at 9 seconds and gone at 10, so the dialog's timeout lies between.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
		assertTrue(dialog.isShowing());
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void downloadMessageInstallsTheDownloadedApk() throws Exception {
		startMessage(MessageService.MESSAGE_TYPE_DOWNLOAD);
		// The downloaded bytes are read back from the file the install intent points at.
		assertEquals("stand-in apk\n", awaitInstalledApk());

		// a host that sends the apk with no length (chunked): it is installed once all of it is there
		HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		chunked.createContext("/", ex -> {
			// A length of 0 makes the JDK server send a chunked body of unknown size.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("chunked apk\n".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		chunked.start();
		// The proxy port now points at the chunked server, so the test expects the next download
		// to be answered by it.
		System.setProperty("http.proxyPort", String.valueOf(chunked.getAddress().getPort()));
		try {
			Intent download = new Intent(app, MessageService.class).putExtra(MessageService.MESSAGE_TYPE_KEY, MessageService.MESSAGE_TYPE_DOWNLOAD);
			// startId 2, a second start of the service.
			Robolectric.buildService(MessageService.class, download).create().startCommand(0, 2);
			assertEquals("chunked apk\n", awaitInstalledApk());
		} finally {
			chunked.stop(0);
		}
	}

	private String awaitInstalledApk() throws Exception {
		Intent install = null;
		// Up to 100 tries 50 ms apart, idling the main looper each time so the finished download
		// can start the install activity.
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
			install = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(install);
		// The install intent must carry the apk mime type; its data path is read back as text.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		return new String(java.nio.file.Files.readAllBytes(apk.toPath()));
	}

	private AlertDialog awaitDialog() throws InterruptedException {
		// Waits up to about two seconds, idling the looper so the service's dialog can be shown.
		for (int i = 0; i < 100; i++) {
			shadowOf(getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
				return dialog;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog shown");
	}
}
