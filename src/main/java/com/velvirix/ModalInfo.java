/*
 * Shows the app's help text with clickable links and a hidden service menu. The help resource is
 * formatted with either the alternative package title or the real package name, then justified and
 * set 300 ms after creation. Tapping the icon five times shows a hint, and from the tenth tap on
 * each tap opens a menu to send a log or reset achievement data.
 */
package com.velvirix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miverix.debug.Send_Log_Activity;
import com.miverix.tracking.TU;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.visiblealltext.SpanJustifier;

public class ModalInfo extends Activity {

	private void doServiceMenu() {
		String[] menu_arr = new String[]{"Send log","Reset achiv data","Consume purchase"
				};
		AlertDialog.Builder mAdBilder = new AlertDialog.Builder(this);
		mAdBilder.setTitle("Service menu");
		// A menu item's position in menu_arr is the value of which in the click handler below.
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(ModalInfo.this, android.R.layout.simple_dropdown_item_1line, menu_arr);
		mAdBilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					sendLog();
					break;
				case 1:
					resetAchiv();
					break;
				case 2:
					break;					
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		AlertDialog mAdialog = mAdBilder.create();
		mAdialog.show();
	}
	

/**
 * Clears the stored achievement data and closes this screen.
 */
private void resetAchiv() {
	new MyPreferences(this).resetAchivData();
	finish();
}


private void sendLog() {
	
	final int RESULT_CODE = 1;
    Send_Log_Activity.run_send_log_activity(this, "Asked manually");
    // Exits the whole process with status 1 right after the log activity is launched.
    System.exit(RESULT_CODE); 
}

/**
 * Public and taking a View, the form a layout onClick attribute calls.
 */
public void OnClickCloseModal(View v) {
		setResult(RESULT_OK);
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TU.sendAScreen("ModalInfo");
		setContentView(R.layout.modal_info);
		findViewById(R.id.modal_icon).setOnClickListener(new View.OnClickListener() {
			// The counter lives in this listener and is never reset, so every tap from the tenth
			// one opens the menu again.
			int count = 0;
			
			@Override
			public void onClick(View v) {
				count++;
				if (count == 5) {
					Toast.makeText(ModalInfo.this, "You are close...",
							Toast.LENGTH_LONG).show();
				}

				if (count >= 10) {
					doServiceMenu();
				}
			}
		});
		final TextView tv = (TextView) findViewById(R.id.textViewinfo);
		final String alternativeTitle = getString(R.string.AltPackage);
		// An empty alternative title falls back to the package name as the format argument.
		final String source = getString(R.string.main_screen_help,
				(alternativeTitle.length() == 0) ? getPackageName()
						: alternativeTitle);

		// SpanJustifier is given the TextView itself, and the delay runs it after onCreate has
		// returned.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				tv.setText(SpanJustifier.JustifyCharSequence(
						Html.fromHtml(source), tv));

			}
		}, 300);

		// Makes the link spans in the formatted text clickable; it is set now and applies once the
		// delayed text is set.
		tv.setMovementMethod(new LinkMovementMethod());

	}
}
