/*
 * Takes content shared with or opened in the app and hands it to the reader. Shared text is
 * written to a temp file in the cache directory, indexed into chapters and opened in a reader
 * activity under request code 1024, and the file is deleted when that activity returns. Shared or
 * viewed URIs go to FileLoaderService, while a registered URILoaderMonitor relays progress back
 * through onLoadFinished and onCancelPressed. savedFile and mFileLoadingMonitor are released in
 * onDestroy.
 */
package com.velvirix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.miverix.tracking.TU;
import com.miverix.util.SnackbarUtil;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.parsers.ChaptersEntry;
import com.velvirix.parsers.FSBookFile;
import com.velvirix.parsers.aBookFile;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.service.FileLoaderService;
import com.velvirix.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ContentReciever extends Activity implements URILoaderMonitor.OnURILoaderAction {

	/**
	 * Set only by checkNRun; onDestroy unregisters it only when non-null, since unregistering a
	 * receiver that was never registered throws.
	 */
	private URILoaderMonitor mFileLoadingMonitor;
	/**
	 * The temp file for shared text, deleted both on the reader's result and in onDestroy.
	 */
	private File savedFile;
	/**
	 * True only when ACTION_SEND_MULTIPLE brought more than one URI; it picks the library screen
	 * over a single item in onLoadFinished.
	 */
	private boolean isMultipleFiles;

	private void checkNRun(Uri[] arr) {
		// The service loads the files in the background, and the monitor registered next receives
		// its status broadcasts.
		FileLoaderService.startActionStart(this, arr, 0, true);
		mFileLoadingMonitor = new URILoaderMonitor(this);
		registerReceiver(mFileLoadingMonitor,
				URILoaderMonitor.getIntentFiler());
	}

	private void handleText(String type, String strIn) {

		BufferedWriter out;
		String fExt = ".txt";
		// The file type code goes to the reader as BookType: 2 for plain text, 3 for HTML.
		int fType = 2;
		// A parameter may follow the type, as in "text/html; charset=utf-8".
		if (type.toLowerCase().startsWith("text/html")) {
			fExt = ".html";
			fType = 3;
		}

		try {
			// createTempFile adds a unique part to the "clip_" prefix, so repeated shares never
			// overwrite each other.
			savedFile = File.createTempFile("clip_", fExt, getCacheDir());
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(savedFile), "UTF-8"));
			out.write(strIn);
			// The writer must be closed so the buffered text is on disk before FSBookFile reads
			// the file by name and directory.
			out.close();

			FSBookFile tmpFile = new FSBookFile(savedFile.getName(),
					savedFile.getParent(),
					aBookFile.detectFileType(savedFile.getName()), "UTF-8");
			ArrayList<ChaptersEntry> indexedArrayChapters = tmpFile
					.indexedArrayChapters();
			// The temp file's name is the book id, so the chapter cache keeps each text apart.
			for (int n = 0; n < indexedArrayChapters.size(); n++) {
				ChaptersEntry ce = indexedArrayChapters.get(n);
				// Each entry is replaced with a copy that keeps every field but takes the temp
				// file name as its last argument.
				indexedArrayChapters.set(n, new ChaptersEntry(ce.getStart_section(), ce.getEnd_section(),
						ce.getName_section(), ce.getTotalChars(), savedFile.getName()));
			}
			Intent i = new Intent(getApplicationContext(),
					getActivityClass(5));

			i.putExtra("filename", savedFile.getName());
			i.putExtra("dirname", savedFile.getParent());
			i.putExtra("Encoding", "UTF-8");
			i.putExtra("id_item", "0");
			i.putExtra("id_chap", "0");
			i.putExtra("id_word", "0");
			i.putExtra("BookTitle", "ClipBoard");
			i.putExtra("BookType", fType);
			i.putParcelableArrayListExtra("chapters_arr", indexedArrayChapters);
			// The request code 1024 is the one onActivityResult matches to delete the temp file
			// and exit.
			startActivityForResult(i, 1024);

		} catch (Exception e) {
			// Any failure while writing, parsing or launching tells the user, then closes the screen.
			showErrorAndFinish(getString(R.string.FileCannotBeImported));
		}
	}

	/**
	 * The activity stays open until OK is pressed, and only that button calls finish.
	 */
	private void showErrorAndFinish(String message) {
		AlertDialog.Builder mBuilderAlert = new AlertDialog.Builder(this);
		mBuilderAlert
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	protected Class<?> getActivityClass(int target) {
		// Utils.getActitity maps the numeric target to the activity class to launch.
		return Utils.getActitity(target);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// DEFAULT ACTION - EXIT
		if (requestCode == 1024) {
			// deleteQuietly ignores a null file and any deletion failure.
			org.apache.commons.io.FileUtils.deleteQuietly(savedFile);
			finish();
		}
	}

	@Override
	public void onCancelPressed() {
		// A custom duration of 10000 ms keeps the choice on screen for ten seconds.
		Snackbar snack = Snackbar
				.make(findViewById(R.id.relativeLayout1),
						"Import cancel requested, do you want continue it in background?",
						10000)
				.setAction(R.string.str_continue, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FileLoaderService.setActionGoBackground(ContentReciever.this);
						ContentReciever.this.finish();
					}
				}).setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
						// Any dismissal other than the action tap, such as the ten-second timeout
						// or a swipe, interrupts the import and closes the screen.
						if (event != DISMISS_EVENT_ACTION) {
							FileLoaderService.startActionInterrupt(ContentReciever.this);
							ContentReciever.this.finish();
						}
					}
				});
		SnackbarUtil.fixColorAndShow(this, snack);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TU.sendAScreen("ContentReciever");

		MyPreferences mPrefs = new MyPreferences(this);
		Utils.setColorScheme(this, mPrefs);
		setContentView(R.layout.load);


		Intent intent = getIntent();
		String lastAction = intent.getAction();
		String passedMimeType = intent.getType();
		
		// SEND with text/plain or text/html and a non-null EXTRA_TEXT is handled as text; any
		// other SEND, including text types with no text extra, falls through to the stream check.
		if (Intent.ACTION_SEND.equals(lastAction) && passedMimeType != null) {
			if (passedMimeType.contains("text/plain")
					||
					passedMimeType.contains("text/html")) {
				String strIn = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (strIn != null) {
					handleText(passedMimeType, strIn);
					return;
				}
			}
			Uri mCuri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (mCuri != null) {
				checkNRun(new Uri[] { mCuri });
			}else{
				showErrorAndFinish(getString(R.string.unrecognized_action));
			}
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// With no data URI nothing is started and the loading layout stays on screen.
			Uri mCuri = getIntent().getData();
			if (mCuri != null) {
				try {
					checkNRun(new Uri[] { mCuri });
				} catch (Exception e) {
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Uri> lstUris = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// The URIs are passed as one array in the order the list holds them.
			if (lstUris != null) {
				checkNRun(lstUris.toArray(new Uri[lstUris.size()]));
				// A list of exactly one URI leaves the flag false, so it completes like a single
				// shared file.
				if (lstUris.size() > 1) {
					isMultipleFiles = true;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (savedFile != null) {
			// Covers an exit before the reader returned, when onActivityResult never deleted the
			// file.
			savedFile.delete();
		}
		savedFile = null;
		if (mFileLoadingMonitor != null) {
			unregisterReceiver(mFileLoadingMonitor);
			mFileLoadingMonitor = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Uri uri) {
		// With several files no single item id is looked up, and the first activity target is
		// opened instead.
		if (isMultipleFiles) {
			Intent i = new Intent(ContentReciever.this,
					getActivityClass(0));
			startActivity(i);
			finish();
		} else {
			String resultString = null;
			if (uri != null) {
				ItemsOpenHelper hlp = new ItemsOpenHelper(this);
				// The loaded URI is mapped back to its stored item id; a null URI or an empty id
				// means the import failed.
				resultString = hlp.getIDForUri(uri);
			}

			if (TextUtils.isEmpty(resultString)) {
				showErrorAndFinish(getString(R.string.FileCannotBeImported));
			} else {
				Intent intent = new Intent(this,
						getActivityClass(1));
				intent.putExtra("id_item", resultString);
				startActivity(intent);
				finish();
			}
		}
	}
}
