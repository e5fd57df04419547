package com.velvirix;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric: starts activities as Android would, lets the
 * main looper and the clock run, follows each activity that the app starts (with results back to
 * its caller), runs each service that it starts, and answers the storage-permission prompt.
 */
public class AppDriver {
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private final List<Entry> stack = new ArrayList<>();
	/** Services started and not yet stopped; while one works, the driver keeps waiting. */
	private final List<Service> services = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	/** Whether the system permission prompt is answered with "allow". */
	public boolean allowPermissions = true;

	public Activity start(Intent intent) {
		push(intent, -1);
		return settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs the looper, the clock, services and activity changes until nothing more happens. */
	public Activity settle() {
		int quiet = 0;
		for (int i = 0; i < 2000 && quiet < 30; i++) {
			boolean busy = step();
			quiet = busy ? 0 : quiet + 1;
		}
		return top();
	}

	/** Lets the clock run on for the given time, following what happens meanwhile. */
	public Activity runFor(long millis) {
		for (long t = 0; t < millis; t += 100) {
			step();
		}
		return settle();
	}

	private boolean step() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean busy = !looper.isIdle();
		looper.idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(5);
		} catch (InterruptedException ignored) {
		}
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity();
			push(started.intent, started.requestCode);
			busy = true;
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			runService(service);
			busy = true;
		}
		services.removeIf(sv -> shadowOf(sv).isStoppedBySelf());
		busy |= !services.isEmpty();
		busy |= answerPermission();
		busy |= popFinished();
		return busy;
	}

	/** The app's own class that the intent names, or null for another app's component. */
	private String ownClass(Intent intent) {
		if (intent.getComponent() != null)
			return intent.getComponent().getClassName();
		android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName))
			return null;
		return ri.activityInfo.name;
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, int requestCode) {
		Class<? extends Activity> cls;
		String name = ownClass(intent);
		if (name == null)
			return;
		try {
			cls = (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity below = top();
		if (below != null && !below.isFinishing())
			stack.get(stack.size() - 1).controller.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup().visible();
		if (below != null && !below.isFinishing())
			stack.get(stack.size() - 1).controller.stop();
		stack.add(new Entry(c, requestCode));
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		if (intent.getComponent() == null)
			return;
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			// As on a device, an IntentService handles its intent on its own worker thread.
			services.add(Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1)
					.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean popFinished() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			Activity a = e.controller.get();
			if (!a.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (wasTop)
				e.controller.pause();
			if (i > 0) {
				Entry caller = stack.get(i - 1);
				if (e.requestCode >= 0)
					shadowOf(caller.controller.get()).callOnActivityResult(e.requestCode,
							shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				if (wasTop && !caller.controller.get().isFinishing())
					caller.controller.restart().resume();
			}
			e.controller.stop().destroy();
			changed = true;
		}
		return changed;
	}

	/** The storage step: "ask" in the app's dialog, then the system prompt answered. */
	private boolean answerPermission() {
		Activity a = top();
		if (a == null)
			return false;
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		if (req != null && !answered.contains(req)) {
			answered.add(req);
			int[] results = new int[req.requestedPermissions.length];
			for (int i = 0; i < results.length; i++) {
				if (allowPermissions)
					shadowOf(app).grantPermissions(req.requestedPermissions[i]);
				results[i] = allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
			return true;
		}
		if (a instanceof PermissionAskActivity) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d instanceof android.support.v7.app.AlertDialog) {
				((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				return true;
			}
		}
		return false;
	}

	private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

	/** The activities from the bottom of the task to its top. */
	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (Entry e : stack)
			list.add(e.controller.get());
		return list;
	}

	/**
	 * The screen as a person sees it: each activity of the task from the bottom up (a modal one
	 * lies over the one below), its name, then each visible text with its view id.
	 */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (stack.isEmpty())
			sb.append("Screen: (none)\n");
		for (Activity a : activities()) {
			sb.append("Screen: ").append(a.getClass().getName()).append('\n');
			texts(a.getWindow().getDecorView(), sb);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getWindow() != null) {
			sb.append("Dialog:\n");
			texts(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String id = "-";
			try {
				if (v.getId() != View.NO_ID)
					id = v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException ignored) {
			}
			sb.append("  [").append(id).append("] ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
