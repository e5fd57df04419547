/*
 * Asks for permission to read external storage and stores the outcome as a permission model in
 * preferences: 2 when granted, 1 when declined. An explanation dialog comes first; at most one
 * second explanation may follow, after a rationale check or a denial, and isSecondTry prevents a
 * third. Both dialogs use the activity as their click listener, and every path that finishes sets
 * RESULT_OK, so callers read the outcome from preferences.
 */
package com.velvirix;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;

import com.miverix.util.CU;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.util.Utils;

public class PermissionAskActivity extends AppCompatActivity implements
		DialogInterface.OnClickListener {
	private MyPreferences prefs;
	private boolean isSecondTry = false;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Example: first positive tap with a rationale due shows the second dialog and sets
		// isSecondTry; a positive tap there sends the real request.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) && !isSecondTry) {
				dialog.dismiss();
				isSecondTry = true;
				doBegDialog(this);
			} else {
				ActivityCompat
						.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
								0x800);
			}

		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// Declining either dialog stores model 1 and closes without requesting.
			prefs.setPermModel(1);
			overridePendingTransition(0, 0);
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new MyPreferences(this);
		Utils.setColorScheme(this, prefs);
		setContentView(R.layout.load);

		// If the permission is already granted, no dialog is shown; model 2 is stored and the
		// screen closes as after a grant.
		if (CU.isGranted(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			prefs.setPermModel(2);
			setResult(RESULT_OK);
			overridePendingTransition(0, 0);
			finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(Html.fromHtml(getString(R.string.ExplainPermission)))
				.setPositiveButton(R.string.askPermission, this).setNegativeButton(R.string.dontAsk, 
				PermissionAskActivity.this).setCancelable(false).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	         String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 0x800: {
			// Only a grant for this exact permission counts; empty arrays, as for an interrupted
			// request, fall through to the denial handling.
			for (int i = 0; i < permissions.length; i++) {
				if ((grantResults[i] == PackageManager.PERMISSION_GRANTED)
						&& Manifest.permission.READ_EXTERNAL_STORAGE
								.equals(permissions[i])) {
					prefs.setPermModel(2);
					setResult(RESULT_OK);
					overridePendingTransition(0, 0);
					finish();
					return;
				}
			}
			// One denial earns the second explanation, unless it was already shown; then model 1
			// is stored and the screen closes.
			if (!isSecondTry) {
				isSecondTry = true;
				doBegDialog(this);
			} else {
				prefs.setPermModel(1);
				setResult(RESULT_OK);
				overridePendingTransition(0, 0);
				finish();
			}
			return;
		}
		}
	}

	/**
	 * Not cancelable, so the user must answer with Yes or No.
	 */
	private static void doBegDialog(final PermissionAskActivity permissionAskActivity) {
		new AlertDialog.Builder(permissionAskActivity)
				.setMessage(Html.fromHtml(permissionAskActivity
						.getString(R.string.SecondPermissionExplain)))
				.setPositiveButton(R.string.Yes, permissionAskActivity)
				.setNegativeButton(R.string.No, permissionAskActivity).setCancelable(false).create().show();
	}
}
