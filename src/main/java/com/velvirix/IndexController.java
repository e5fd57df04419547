/*
 * Shows the progress of a background indexer and controls it by broadcasts. The buttons send stop,
 * pause or resume actions, while progress and paused state arrive first as extras on the launching
 * intent and later through data-changed broadcasts. The receiver is created and registered in
 * onResume and removed in onPause, so the screen updates only while in the foreground. A finished
 * broadcast hides both buttons.
 */
package com.velvirix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.util.Utils;

public class IndexController extends Activity implements View.OnClickListener{

	/**
	 * Mirrors the indexer's state as last reported; clicks never change it themselves.
	 */
	private boolean isIndexerPaused;
	private Button btnPauseResume;
	private ProgressBar progressBar;
	private MyPreferences prefs;
	private BroadcastReceiver brReciever;
	private TextView statusText;
	private Button btnStop;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent i=null;
		// Stop closes the screen at once without waiting for the indexer to confirm.
		if (id == R.id.btnCancel) {
			i = new Intent("com.miverix.sbreader.IndexerControl.stop");
			sendBroadcast(i);
			finish();
		} else {
			if (id == R.id.btnPauseResume) {
				// The choice is based on the last reported state, and the button updates only when
				// the indexer broadcasts its new state.
				i = new Intent(
						isIndexerPaused ? "com.miverix.sbreader.IndexerControl.resume"
								: "com.miverix.sbreader.IndexerControl.pause");
				sendBroadcast(i);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new MyPreferences(this);
		Utils.setColorScheme(this, prefs);

		setContentView(R.layout.indexer_controller);
		progressBar=(ProgressBar) findViewById(R.id.pbIndexing);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		btnPauseResume = (Button) findViewById(R.id.btnPauseResume);		
		btnPauseResume.setOnClickListener(this);
		
		statusText = (TextView) findViewById(R.id.tv_status);
		
		Intent intentThatStartedThisActivity = getIntent();

		// Verify the intent was not null
		if (intentThatStartedThisActivity != null) {
			// Missing extras give a 0 to 100 bar at zero.
			progressBar.setMax(intentThatStartedThisActivity.getIntExtra("pb_max", 100));
			progressBar.setProgress(intentThatStartedThisActivity.getIntExtra("pb_bias", 0));

			isIndexerPaused = intentThatStartedThisActivity.getBooleanExtra("isPaused", false);
			// When launched paused, only the icon and status text are switched here; the receiver
			// sets the label on the next update.
			if(isIndexerPaused){
				btnPauseResume.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
				statusText.setText(R.string.str_indexing_paused);
			}
		}
		// Refers to the same Cancel button, kept so the finished broadcast can hide it.
		btnStop=(Button) findViewById(R.id.btnCancel);
	};

	@Override
	protected void onPause() {
		// Pairs with onResume, which makes a new receiver each time, so each registration is
		// removed exactly once.
		unregisterReceiver(brReciever);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.miverix.sbreader.IndexerDataChanged");
		intentfilter.addAction("com.miverix.sbreader.IndexerFinished");
		brReciever = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent!=null){
					if("com.miverix.sbreader.IndexerDataChanged".compareTo(intent.getAction())==0){
						progressBar.setMax(intent.getIntExtra("pb_max", 100));
						progressBar.setProgress(intent.getIntExtra("pb_bias", 0));
						// The defaults describe the paused state and are replaced when the indexer
						// reports it is running; for example isPaused false gives the pause icon,
						// pause label and the running status text.
						int textId=R.string.str_resume;
						int iconId=R.drawable.ic_play;
						int labelId=R.string.str_indexing_paused;
						isIndexerPaused=intent.getBooleanExtra("isPaused", false);
						if(!isIndexerPaused){
							textId=R.string.str_pause;
							iconId=R.drawable.ic_pause;
							labelId=R.string.str_adaptive_reading_will_be_ready_soon_;
						}
						btnPauseResume.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
						btnPauseResume.setText(textId);
						statusText.setText(labelId);						
					}else{
						if("com.miverix.sbreader.IndexerFinished".compareTo(intent.getAction())==0){
							statusText.setText(R.string.str_indexing_finished);
							btnPauseResume.setVisibility(View.GONE);
							btnStop.setVisibility(View.GONE);
						}
					}
				}
			}
		};
		registerReceiver(brReciever, intentfilter);
		
	}
}
