/*
 * Checks the launcher and the storage permission screen through Robolectric. Started on fresh
 * preferences, the launcher intent leaves the library at the bottom with the help above it.
 * PermissionAskActivity is driven two ways: through its two explanations to a system request, and
 * straight to a stored grant when the permission is already held.
 */
package com.velvirix;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.velvirix.preferences.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherReachesLibraryScreenAfterStoragePermission() {
		AppDriver driver = new AppDriver();
		driver.start(new Intent(RuntimeEnvironment.getApplication(), WaitPlease.class)
				.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The first start shows the help over the library.
		assertEquals(SBReaderMain.class, driver.activities().get(0).getClass());
		// With nothing in the preferences yet, the help is the top activity while the library
		// stays below it.
		assertEquals(ModalInfo.class, driver.top().getClass());
	}

	@Test
	public void permissionScreenAsksOnYesAndClosesWhenAlreadyGranted() {
		Application app = RuntimeEnvironment.getApplication();
		// Asked before and refused: "Allow" brings the second explanation, whose Yes asks the system.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		PermissionAskActivity a = Robolectric.buildActivity(PermissionAskActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the first button posted, so the second dialog exists
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog beg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The Yes label is looked for on both buttons rather than assumed to sit on the positive
		// one, and only the button whose text is Yes is clicked.
		for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			Button b = beg.getButton(which);
			if ("Yes".contentEquals(b.getText()))
				b.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// While the system request is pending the screen stays open, and the request it made
		// carries request code 0x800.
		assertFalse(a.isFinishing());
		assertEquals(0x800, shadowOf(a).getLastRequestedPermission().requestCode);

		// Started with the permission already granted, it stores the grant and closes.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		a = Robolectric.buildActivity(PermissionAskActivity.class).setup().get();
		// When the permission is already granted, the screen finishes during setup without showing
		// a dialog.
		assertTrue(a.isFinishing());
		assertEquals(PermissionAskActivity.RESULT_OK, shadowOf(a).getResultCode());
		// getPermModel reads back the value the screen stored on finding the grant, and this path
		// expects 2.
		assertEquals(2, new MyPreferences(a).getPermModel());
	}
}
