/*
 * Turns the loader service's status broadcasts into a progress dialog on the host activity and
 * callbacks to it. The activity is held weakly, and broadcasts that arrive after it is gone are
 * ignored. WorkStarted shows the dialog, Title_publish shows the file title, and WorkFinished
 * either reports the loaded URI through onLoadFinished when it is the last task or keeps the
 * dialog up with the last title. progressDialog is created lazily by getPD and set to null on each
 * dismissal, so the next getPD builds a new one.
 */
package com.velvirix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvobex.sbreader_noad.R;

import java.lang.ref.WeakReference;

public class URILoaderMonitor extends BroadcastReceiver {
	interface OnURILoaderAction {
		void onLoadFinished(Uri uri);
		void onCancelPressed();
	}

	ProgressDialog progressDialog;
	// FILE_TITLE comes only with Title_publish; the last one is kept for WorkFinished.
	String lastTitle;
	final WeakReference<Activity> mainWeakReference;

	public URILoaderMonitor(Activity source) {
		mainWeakReference = new WeakReference<Activity>(source);
	}

	protected static IntentFilter getIntentFiler() {
		return new IntentFilter("com.miverix.util.URI_loader.STATUS_CHANGED");
	}

	protected void dismissPD() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Creates and shows the dialog only when none exists, then returns the current one, so
	 * repeated calls reuse a single dialog.
	 */
	protected ProgressDialog getPD(final Activity main) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(main);
			progressDialog.setTitle(R.string.WaitPleaseStr);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// The field may already be cleared, so it is checked again before dismissing.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// Hosts that do not implement the interface get no callbacks, but the dialog
					// still works.
					if (main instanceof OnURILoaderAction) {
						((OnURILoaderAction) main).onCancelPressed();
					}
				}
			});
			progressDialog.show();
		}

		return progressDialog;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Activity main = mainWeakReference.get();
		if (main != null) {
			if("com.miverix.util.URI_loader.STATUS_CHANGED".equals(intent.getAction())){
				if(intent.hasExtra("Operation")){
					String op = intent.getStringExtra("Operation");
					if("WorkStarted".equals(op)){
						getPD(main);						
					}else if("WorkFinished".equals(op)){
						if(intent.getBooleanExtra("isLastTask", false)){
							String resultString = intent.getStringExtra("FileUri");
							if (main instanceof OnURILoaderAction) {
								((OnURILoaderAction) main).onLoadFinished((!TextUtils.isEmpty(resultString))?Uri.parse(resultString):null);
							}
							// The dialog is closed after the callback, which may already have
							// finished the activity.
							if(progressDialog!=null){
								progressDialog.dismiss();
								progressDialog = null;
							}
						}else{
							// The title kept from the last Title_publish is shown again when an
							// earlier task finishes.
							String title = lastTitle;
							getPD(main);
							if (title != null) {
								progressDialog.setMessage(context.getString(R.string.str_file_loaded, title));
							}
							if (!progressDialog.isShowing()) {
								progressDialog.show();
							}
						}
					}else if("Title_publish".equals(op)){
						String title = intent.getStringExtra("FILE_TITLE");
						if (title != null) {
							lastTitle = title;
							getPD(main).setMessage(context.getString(R.string.str_file_loaded, title));
							// getPD shows a new dialog at once, so this is needed only for an
							// existing dialog that is not showing.
							if (!progressDialog.isShowing()) {
								progressDialog.show();
							}
							progressDialog.incrementProgressBy(1);
						}
					}
				}
			}


		}
	}
}
