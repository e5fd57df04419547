/*
 * Checks, under Robolectric, what the app does as it starts and when something fails: SDK set-up
 * and a start broadcast sent once per process, the analytics hits its screens log, error dialogs
 * that report and can end their screen, and the path from an uncaught exception through the
 * send-log screen to a share chooser. Log assertions read ShadowLog through logs and anyContains,
 * so each check must find one logged line that holds every expected fragment. Tests whose code may
 * call System.exit run that code through withoutExit.
 */
package com.velvirix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.lanvobex.ErrorDialogUtil;
import com.lanvobex.sbreader_noad.R;
import com.miverix.ExApp;
import com.miverix.debug.Send_Log_Activity;
import com.miverix.ga_tracking.USendLogApp;
import com.miverix.tracking.TU;
import com.velvirix.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app starts with: SDKs, the start broadcast, analytics, error reports, the crash log screen. */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Joins each message logged under the tag with its throwable's toString, if there is one, so a
	 * test can match an exception's class and message as text in the same line.
	 */
	private static List<String> logs(String tag) {
		List<String> list = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			list.add(item.msg + (item.throwable == null ? "" : " " + item.throwable));
		return list;
	}

	/** Whether one line holds all the parts. */
	private static boolean anyContains(List<String> list, String... parts) {
		// Returns true at the first line that holds every part. With no parts, any line matches,
		// and an empty list always gives false.
		for (String s : list) {
			boolean all = true;
			for (String part : parts)
				all &= s.contains(part);
			if (all)
				return true;
		}
		return false;
	}

	@Test
	public void appStartsSdksAndSendsStartedOncePerProcess() throws Exception {
		assertTrue(FacebookSdk.isInitialized());
		assertTrue(anyContains(logs("CrashlyticsStandIn"), "started for " + app.getPackageName()));
		// A new process: the flag that the tests' shared class loader keeps is set back.
		Field first = ExApp.class.getDeclaredField("isFirstStart");
		first.setAccessible(true);
		// The field is static, so the instance argument is null. Setting it to true makes the next
		// onCreate act as the first start of a process.
		first.setBoolean(null, true);
		app.onCreate();
		List<Intent> started = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (ExApp.COM_NDFL_TRACKABLE_APP_STARTED.equals(i.getAction()))
				started.add(i);
		// Exactly one start broadcast is expected, carrying the package name as its PACKAGE extra.
		assertEquals(1, started.size());
		assertEquals(app.getPackageName(), started.get(0).getStringExtra(ExApp.PACKAGE));
		// The manifest's AppStartMonitor takes it.
		assertEquals("com.lanvobex.take5.AppStartMonitor", app.getPackageManager()
				.queryBroadcastReceivers(started.get(0), 0).get(0).activityInfo.name);
		// A second onCreate runs with the flag as the previous onCreate left it, and the count
		// must stay at one.
		app.onCreate();
		int count = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (ExApp.COM_NDFL_TRACKABLE_APP_STARTED.equals(i.getAction()))
				count++;
		assertEquals(1, count);
	}

	@Test
	public void screensSendEventsScreensAndExceptionsToAnalytics() {
		AppDriver d = new AppDriver();
		// Starting from the launcher intent runs WaitPlease and the screens it opens, which log
		// the events and screen views checked below.
		d.start(new Intent(app, WaitPlease.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		TU.sendException(new IOException("disk gone"));
		TU.sendEcommEvent("Shop", "Buy", "item");
		List<String> hits = logs("GAv4-StandIn");
		// Hits are matched as measurement-protocol parameters: &t is the hit type, &ec and &ea the
		// event category and action, &cd the screen name and &exd the exception description. The
		// prefix before the colon tells an app_tracker hit from an ecommerce_tracker hit, and
		// hits.toString() prints every hit if the check fails.
		assertTrue(hits.toString(), anyContains(hits, "app_tracker:", "&ea=Start shortcut", "&ec=Act_WaitPlease", "&t=event"));
		assertTrue(anyContains(hits, "app_tracker:", "&cd=SBReaderMain", "&t=screenview"));
		assertTrue(anyContains(hits, "app_tracker:", "&cd=ModalInfo", "&t=screenview"));
		// The expected description is the exception's toString, then a colon, then its message
		// again.
		assertTrue(anyContains(hits, "app_tracker:", "&exd=java.io.IOException: disk gone:disk gone", "&t=exception"));
		assertTrue(anyContains(hits, "ecommerce_tracker:", "&ea=Buy", "&ec=Shop", "&el=item", "&t=event"));
		// A release build: WaitPlease turns the dry run off.
		assertFalse(anyContains(hits, "dry run"));
	}

	@Test
	public void errorDialogsReportShowLinksAndEndTheScreen() {
		// TestHostActivity gives the dialogs a plain AppCompat activity to attach to.
		Activity host = Robolectric.buildActivity(TestHostActivity.class).setup().get();
		ErrorDialogUtil.showError(host, new IOException("no net"), R.string.str_cant_start_share);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		TextView msg = dlg.findViewById(android.R.id.message);
		// The string resource holds markup. Stripping its tags gives the plain text the TextView
		// shows, and the LinkMovementMethod checked next makes its links tappable.
		assertEquals(app.getString(R.string.str_cant_start_share).replaceAll("<[^>]*>", ""), msg.getText().toString());
		assertTrue(msg.getMovementMethod() instanceof LinkMovementMethod);
		assertTrue(anyContains(logs("CrashlyticsStandIn"), "java.io.IOException: no net"));

		// showErrorAndFinish shows a support-library AlertDialog, so the cast differs from the one
		// above. The host only starts finishing after the positive button's click has run on the
		// main looper.
		Utils.showErrorAndFinish(host, R.string.str_cantread);
		android.support.v7.app.AlertDialog dlg2 = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(host.isFinishing());
		dlg2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.isFinishing());
	}

	/** Keeps System.exit from ending the test run; the call throws instead. */
	private static void withoutExit(Runnable r) {
		// The previous manager, possibly null, is put back in finally so later tests run without
		// this one.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission check keeps the test's own calls, including setting
			// the manager back, from being refused.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// A SecurityException from checkExit is swallowed. The rest of r after the exit call
			// does not run, but the test goes on.
			r.run();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(old);
		}
	}

	@Test
	@Config(application = USendLogApp.class)
	public void crashReportOpensSendLogScreenWhichSendsIt() {
		// Calls the uncaught-exception handler directly. USendLogApp is the application class here
		// because of the @Config above.
		withoutExit(() -> ((USendLogApp) RuntimeEnvironment.getApplication())
				.handleUncaughtException(Thread.currentThread(), new IllegalStateException("boom", new IOException("root"))));
		// The handler starts an activity whose action is the SendActivityAction string. Its TRACE
		// extra holds the stack trace, with the cause added after a "Caused by" line.
		Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RuntimeEnvironment.getApplication().getString(com.miverix.common1.R.string.SendActivityAction), crash.getAction());
		String trace = crash.getStringExtra("TRACE");
		assertTrue(trace, trace.contains("IllegalStateException: boom") && trace.contains("Caused by\njava.io.IOException: root"));

		AppDriver d = new AppDriver();
		// Feeding that same intent to the driver checks that it resolves to Send_Log_Activity.
		Activity screen = d.start(crash);
		assertEquals(Send_Log_Activity.class, screen.getClass());
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(trace, ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
		// After the click runs on the main looper, the screen must start a chooser that wraps an
		// ACTION_SEND whose text is the trace, and must be finishing.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(trace, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void infoScreenSendLogStartsSendLogScreen() {
		ModalInfo info = Robolectric.buildActivity(ModalInfo.class).setup().get();
		// Ten taps on the icon open a dialog with a list, and its first item asks for the log. The
		// item click runs under withoutExit so that a call to System.exit there cannot end the
		// run.
		for (int i = 0; i < 10; i++)
			info.findViewById(R.id.modal_icon).performClick();
		withoutExit(() -> shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0));
		Intent log = shadowOf(info).getNextStartedActivity();
		assertEquals(Send_Log_Activity.class.getName(), log.getComponent().getClassName());
		assertTrue(log.getStringExtra("TRACE").startsWith("Reason : Asked manually"));
	}
}
