/*
 * Robolectric tests drive the sharing, rate, invite and permission fragments inside a host
 * activity and check what each one starts, shows, logs or broadcasts. Each share is sent as a
 * message to ShareFragment's handler, and the test then drains the main looper before reading the
 * next started activity. Results come back through the host's onActivityResult and are checked
 * against log entries. Permission answers are passed through the helpers or the host activity, and
 * the outcome is read from callbacks, snackbars or the application's recorded broadcasts.
 */
package com.velvirix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.lanvobex.share.ShareFragment;
import com.lanvobex.take5.InviteFragment;
import com.lanvobex.take5.RateDialog;
import com.miverix.tracking.TU;
import com.miverix.util.FrgmPermissionHelper;
import com.miverix.util.PermissionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sharing, rate, invite and permission parts, used by a host screen as the README shows. */
@RunWith(RobolectricTestRunner.class)
public class SharingPartsTest {
	/**
	 * The one Robolectric application that the clipboard, connectivity, permission-grant and
	 * broadcast checks all read from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private TestHostActivity host;
	private ShareFragment share;

	@Before
	public void setUp() {
		TU.init(app);
		// A fresh host and share fragment are built before every test, so started-activity queues
		// and fragment state do not carry over between tests.
		host = Robolectric.buildActivity(TestHostActivity.class).setup().get();
		share = new ShareFragment();
		// commitNow attaches the fragment without a container and synchronously, so its handler
		// can be used at once.
		host.getSupportFragmentManager().beginTransaction().add(share, "share").commitNow();
	}

	/**
	 * Runs all pending main-looper work, so messages and posts made by the code under test finish
	 * before the assertions.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Platform and kind are 0-based: GPlus, FaceBook, Email, CommonShare, ClipCopy, Invite, VK, FB Messenger; DeepLink, image, Selflink. */
	private ShadowActivity.IntentForResult share(int platform, int kind) {
		Bundle b = new Bundle();
		b.putInt("MediaType", platform);
		b.putInt("mArgShareType", kind);
		b.putString("Text", "<b>To be</b> or not");
		b.putString("URI", "content://com.lanvobex.sbreader_noad.images/q/7.png#part3");
		b.putString("Title", "Hamlet");
		// The bundle carries platform, kind, text, stream URI and title; message code 1111 is what
		// the fragment's handler receives, and the queue is drained before the started activity is
		// taken, which is null when nothing was started.
		Message m = share.handler.obtainMessage(1111);
		m.setData(b);
		share.handler.sendMessage(m);
		idle();
		return shadowOf(host).getNextStartedActivityForResult();
	}

	/**
	 * True when at least one entry under the tag contains every given fragment; with no fragments
	 * the first entry matches, and with no entries the result is false.
	 */
	private static boolean logged(String... parts) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4-StandIn")) {
			boolean all = true;
			for (String p : parts)
				all &= item.msg.contains(p);
			if (all)
				return true;
		}
		return false;
	}

	private static String snackbar(View root) {
		// Searches from the root view, so it finds the snackbar wherever it is attached; null
		// means no snackbar is showing.
		TextView t = root.getRootView().findViewById(android.support.design.R.id.snackbar_text);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void shareQuoteOnEachPlatform() {
		// Clip copy starts no activity, and the clipboard text has the HTML tags stripped from the
		// quote.
		assertNull(share(4, 0));
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("To be or not", cm.getPrimaryClip().getItemAt(0).getText().toString());

		ShadowActivity.IntentForResult common = share(3, 1);
		Intent send = common.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("To be or not\n\nRead with SB Reader: get it here", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		// The HTML body carries a link that contains this package's id.
		assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("id=" + app.getPackageName()));
		assertEquals("content://com.lanvobex.sbreader_noad.images/q/7.png#part3", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		Intent mail = share(2, 2).intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Hamlet", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// VK: login first, then its share dialog.
		ShadowActivity.IntentForResult vkLogin = share(6, 2);
		assertEquals("com.vk.sdk.VKServiceActivity", vkLogin.intent.getComponent().getClassName());
		// Alongside the login activity, a dialog fragment tagged VK_Dlg is added.
		assertNotNull(host.getSupportFragmentManager().findFragmentByTag("VK_Dlg"));

		// Granted at install on a device.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		ShadowActivity.IntentForResult fb = share(1, 2);
		assertEquals("com.facebook.FacebookActivity", fb.intent.getComponent().getClassName());
		assertEquals(app.getString(R.string.str_facebook_is_slow), snackbar(host.findViewById(android.R.id.content)));

		// Messenger is not installed: its Play Store page opens.
		share(7, 1);
		assertTrue(shadowOf(host).getNextStartedActivity().getDataString().contains("com.facebook.orca"));

		Intent plus = share(0, 0).intent;
		// The deep link keeps the URI's path and fragment but replaces the content scheme and
		// authority with the sbreader scheme.
		assertEquals("sbreader:///q/7.png#part3", plus.getStringExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_ID"));
		ShadowActivity.IntentForResult invite = share(5, 2);
		// Invite passes the raw HTML text on unchanged.
		assertEquals("<b>To be</b> or not", invite.intent.getStringExtra(Intent.EXTRA_TEXT));

		// A result reaches the fragment and is logged under its platform and kind.
		host.onActivityResult(common.requestCode, android.app.Activity.RESULT_OK, null);
		// Each log entry carries the platform name, the kind name, and OK or Fail from the result
		// code.
		assertTrue(logged("&ec=CommonShare", "&ea=image", "&el=OK"));
		host.onActivityResult(invite.requestCode, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(logged("&ec=Invite", "&ea=Selflink", "&el=Fail"));

		// No app to take it: the error dialog.
		shadowOf(app).checkActivities(true);
		assertNull(share(2, 0));
		AlertDialog err = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.str_cant_start_share), ((TextView) err.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void shareLinkAndRequestCodePerPlatformAndKind() {
		// Request code is 10752 plus platform shifted left four bits plus kind: CommonShare (3)
		// with image (1) gives 10752 + 48 + 1 = 10801.
		assertEquals(10752 + (3 << 4) + 1, share(3, 1).requestCode);
		assertEquals(10752 + (2 << 4) + 2, share(2, 2).requestCode);
		// Invite (5) with DeepLink (0) gives 10752 + 80 = 10832.
		assertEquals(10752 + (5 << 4), share(5, 0).requestCode);
		// The referrer is URL-encoded and names the platform (GPlus) and the kind (Selflink).
		String link = "https://market.android.com/details?id=" + app.getPackageName() + "&referrer=utm_source%3DGPlus%26utm_medium%3DSelflink";
		assertEquals(link, share(0, 2).intent.getStringExtra("com.google.android.apps.plus.CONTENT_URL"));
		// The referrer is not added again on the next share.
		ShadowActivity.IntentForResult again = share(0, 2);
		// GPlus (0) with Selflink (2) gives 10752 + 0 + 2 = 10754, the same code as the first
		// call.
		assertEquals(10752 + 2, again.requestCode);
		assertEquals(link, again.intent.getStringExtra("com.google.android.apps.plus.CONTENT_URL"));
	}

	@Test
	public void rateAndInviteDialogs() {
		RateDialog rate = new RateDialog.DialogBuilder().setTitle2("Rate us").setMessage("<b>Like</b> it?")
				.setUrl("https://example.org/sbreader").build();
		// The buttons are configured in the arguments before show, so they are in place when the
		// view is created.
		rate.getArguments().putBoolean(RateDialog.ARG_SHOW_BUTTONS, true);
		rate.getArguments().putInt(RateDialog.ARG_BUTTON_POSITIVE, R.string.Yes);
		rate.getArguments().putInt(RateDialog.ARG_BUTTON_NEGATIVE, R.string.No);
		rate.show(host.getSupportFragmentManager(), "rate");
		idle();
		View v = rate.getView();
		assertEquals("Like it?", ((TextView) v.findViewById(R.id.tv_message)).getText().toString());
		assertTrue(v.findViewById(R.id.like_view).isShown());
		assertTrue(v.findViewById(R.id.ll_buttons).isShown());
		assertEquals("Yes", ((Button) v.findViewById(R.id.btn_positive)).getText().toString());
		// No neutral button is configured, so it and the first divider stay hidden while the
		// second divider shows.
		assertFalse(v.findViewById(R.id.btn_neutral).isShown());
		assertFalse(v.findViewById(R.id.div1).isShown());
		assertTrue(v.findViewById(R.id.div2).isShown());
		v.findViewById(R.id.ib_rate_us).performClick();
		assertEquals("https://example.org/sbreader", shadowOf(host).getNextStartedActivityForResult().intent.getDataString());
		rate.dismiss();

		InviteFragment invite = ((InviteFragment.InviteBuilder) new InviteFragment.InviteBuilder().setMessage("Invite")
				.setUrl("https://example.org/sbreader").setShortMessage("Read faster with me")).buildFragment();
		invite.show(host.getSupportFragmentManager(), "invite");
		idle();
		View plus = invite.getView().findViewById(R.id.plus_one_button);
		assertTrue(plus.isShown());
		plus.performClick();
		assertEquals("https://example.org/sbreader", shadowOf(host).getNextStartedActivityForResult().intent.getDataString());
		invite.getView().findViewById(R.id.ib_invite_users).performClick();
		assertEquals("Read faster with me", shadowOf(host).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));
		// Sending the invite logs an Invite/Sent/Init entry.
		assertTrue(logged("&ec=Invite", "&ea=Sent", "&el=Init"));
		// Offline, the +1 button hides on the next resume.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The network check happens on resume, so a pause and resume cycle is needed before the
		// button hides.
		invite.onPause();
		invite.onResume();
		assertFalse(plus.isShown());
	}

	@Test
	public void permissionHelpersAskGrantDenyAndRetry() {
		String[] perms = {Manifest.permission.CAMERA};
		final List<String> ran = new ArrayList<>();
		PermissionHelper helper = new PermissionHelper.Builder(host, perms).setExplainStr("Camera needed")
				.setExplainActionName("Retry").setSnackBarViewID(android.R.id.custom).Build();
		helper.RunWhenDenied(() -> ran.add("denied"));
		// RUN_IMMEDIATE issues the request at once, which is why it can be read back on the next
		// line.
		helper.RunOnceWhenPermitted(() -> ran.add("granted"), PermissionHelper.RUN_IMMEDIATE);
		ShadowActivity.PermissionsRequest req = shadowOf(host).getLastRequestedPermission();
		// A cancelled request (empty arrays) is a denial: snackbar with its retry.
		helper.onRequestPermissionsResult(req.requestCode, new String[0], new int[0]);
		// Only the denial callback has run; the granted callback waits for a grant.
		assertEquals("[denied]", ran.toString());
		idle();
		assertEquals("Camera needed", snackbar(host.findViewById(android.R.id.custom)));
		((Button) host.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action)).performClick();
		// The snackbar's retry action asks again with the same request code.
		assertEquals(req.requestCode, shadowOf(host).getLastRequestedPermission().requestCode);
		helper.onRequestPermissionsResult(req.requestCode, perms, new int[]{PackageManager.PERMISSION_GRANTED});
		// The grant runs the once-only callback after the earlier denial.
		assertEquals("[denied, granted]", ran.toString());

		// The fragment helper broadcasts its outcome under its request tag.
		FrgmPermissionHelper frgm = new FrgmPermissionHelper.Builder(new String[]{Manifest.permission.RECORD_AUDIO}, "mic")
				.setExplainStr("Mic needed").setExplainActionName("Retry").Build();
		// Attaching the fragment is what triggers its permission request.
		host.getSupportFragmentManager().beginTransaction().add(frgm, "perm").commitNow();
		req = shadowOf(host).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions[0]);
		// The answer goes through the host activity, which passes it on to the fragment.
		host.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		// The last broadcast is taken because earlier tests or steps may have recorded others.
		Intent denied = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(FrgmPermissionHelper.PERMISSION_DENIED, denied.getAction());
		assertTrue(denied.hasCategory("mic"));
		// Granted already: the grant broadcast goes out when asked.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// When the permission is already held, askPermission broadcasts the grant without a new
		// request.
		frgm.askPermission(host);
		Intent granted = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(FrgmPermissionHelper.PERMISSION_GRANTED, granted.getAction());
		assertTrue(granted.hasCategory("mic"));
	}

	@Test
	public void fragmentPermissionAnswerAfterRotationIsBroadcast() {
		ActivityController<TestHostActivity> c = Robolectric.buildActivity(TestHostActivity.class).setup();
		c.get().getSupportFragmentManager().beginTransaction().add(new FrgmPermissionHelper.Builder(
				new String[]{Manifest.permission.RECORD_AUDIO}, "mic").setExplainStr("Mic needed").setExplainActionName("Retry")
				.Build(), "perm").commitNow();
		ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
		// Rotated while the system prompt shows: its answer reaches the re-created screen.
		c.recreate();
		// The answer is delivered to the re-created activity, not the one that made the request.
		c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Mapping an empty list to null turns a missing broadcast into an assertion failure
		// instead of an index exception.
		assertEquals(FrgmPermissionHelper.PERMISSION_GRANTED, sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction());
	}
}
