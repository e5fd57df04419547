/*
 * Runs one of two jobs chosen by an int extra: 0 builds frequency tables through
 * FreqTableFilesLoader, and 1 clears the dictionary through ItemsOpenHelper. Indexing runs only
 * while the adaptive-delay preference is on. It runs as a foreground service, with a receiver that
 * maps stop, pause and resume broadcasts onto runningState. NotifyHandler passes that state to the
 * loader as interruption and pause queries, and turns the loader's progress reports into a
 * notification and an IndexerDataChanged broadcast. Each finished job sends a status broadcast (0
 * finished, 1 cleared, 2 stopped) and leaves the static state at Finised.
 */
package com.velvirix.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.IndexController;
import com.velvirix.db.FreqTableFilesLoader;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.MyPreferences;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class IndexerService extends IntentService {

	private BroadcastReceiver mBroadCastReciever;
	/**
	 * 0 means running, 1 stop and 2 pause. Control broadcasts write it on the main thread, and
	 * NotifyHandler reads it during indexing; each run starts at 0.
	 */
	private volatile int runningState = 0;

	private PendingIntent getBroadcastPendingIntent(Intent intent) {
		return PendingIntent.getBroadcast(this, 0, intent, 0);
	}

	private PendingIntent getControllerStartIntent() {
		return getControllerStartIntent(0, 100, false);
	}

	/**
	 * FLAG_UPDATE_CURRENT with the fixed request code 0 makes the single activity PendingIntent
	 * carry the latest progress extras on each update.
	 */
	private PendingIntent getControllerStartIntent(int nProgressIndex, int nProgressMax, boolean isPaused) {
		Intent intent = new Intent(this, IndexController.class);
		intent.putExtra("pb_max", nProgressMax);
		intent.putExtra("pb_bias", nProgressIndex);
		intent.putExtra("isPaused", isPaused);
		return PendingIntent
				.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Created once and cached, so the same instance is passed to both registerReceiver and
	 * unregisterReceiver.
	 */
	private BroadcastReceiver getBroadCastReceiver() {
		if (mBroadCastReciever == null)
			mBroadCastReciever = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String strAction = intent.getAction();
					if ("com.miverix.sbreader.IndexerControl.stop".compareTo(strAction) == 0)
						runningState = 1;
					else if ("com.miverix.sbreader.IndexerControl.pause".compareTo(strAction) == 0)
						runningState = 2;
					else if ("com.miverix.sbreader.IndexerControl.resume".compareTo(strAction) == 0)
						runningState = 0;
				}
			};
		return mBroadCastReciever;
	}

	// Enclosing class should have appropriate default constructor
	public IndexerService() {
		this("IndexerService");
	}

	public IndexerService(String name) {
		super(name);
	}

	/**
	 * Static, so callers can query the job's progress with getState without binding to the
	 * service.
	 */
	private static eState state = eState.Idle;

	public static eState getState() {
		return state;
	}

	public enum eState {
		Idle, Working, Finised
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra defaults to 0, which means indexing; other values do nothing.
		int nTaskNum=intent.getIntExtra("com.miverix.service.indexer.task_NUM", 0);
		switch(nTaskNum)
		{
			case 0:{
				runIndexing();
				break;
			}
			case 1:{
				runDeleting();
				break;
			}
		}
	}

	private void runDeleting() {
		ItemsOpenHelper col=new ItemsOpenHelper(this);
		state = eState.Working;
		col.clearDictonary();
		state = eState.Finised;
		MyPreferences myPrefs = new MyPreferences(this);
		// Clearing the dictionary also turns adaptive delay off, so no feature relies on the
		// tables that were just deleted.
		myPrefs.setAdaptiveDelayEnabled(false);
		// Context broadcast, the way RunRead registers its receiver
		{
			Intent intent = new Intent("com.miverix.service.indexer.broadcast");
			intent.putExtra("com.miverix.service.indexer.broadcast.status", 1);
			sendBroadcast(intent);
		}
	}

	private void runIndexing() {
		Intent intent;
		MyPreferences myPrefs = new MyPreferences(this);
		// If the preference is off, indexing is skipped and only the state is set to Finised at
		// the end.
		if (myPrefs.isAdaptiveDelayEnabled() == true) {
			NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			IntentFilter statusIntentFilter = new IntentFilter();
			statusIntentFilter.addAction("com.miverix.sbreader.IndexerControl.pause");
			statusIntentFilter.addAction("com.miverix.sbreader.IndexerControl.resume");
			statusIntentFilter.addAction("com.miverix.sbreader.IndexerControl.stop");
			// Reset before registering, so a stop or pause left over from an earlier run does not
			// affect this one.
			runningState = 0;
			registerReceiver(getBroadCastReceiver(), statusIntentFilter);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentIntent(getControllerStartIntent());
			mBuilder.setSmallIcon(R.drawable.ic_action_refresh).setContentTitle(getString(R.string.sb_reader_is_indexing_data))
					.setContentText(getString(R.string.str_adaptive_reading_will_be_ready_soon_));
			// Uses id 1, the same id that reportRecordStatus posts to, so progress updates replace
			// this notification; cancel(1) below removes any update left after stopForeground.
			startForeground(1, mBuilder.build());
			state = eState.Working;
			// The long load runs at the lowest thread priority, and the default priority is
			// restored once it returns.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			FreqTableFilesLoader.LoadFileFreqTables(this, new NotifyHandler(notifyMgr));
			stopForeground(true);
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			unregisterReceiver(getBroadCastReceiver());
			notifyMgr.cancel(1);
			sendBroadcast(new Intent("com.miverix.sbreader.IndexerFinished"));
			intent = new Intent("com.miverix.service.indexer.broadcast");
			// Only a stop turns the preference off; a run that ends while paused counts as
			// finished and gets status 0.
			if (runningState == 1) {
				intent.putExtra("com.miverix.service.indexer.broadcast.status", 2);
				myPrefs.setAdaptiveDelayEnabled(false);
			} else {
				intent.putExtra("com.miverix.service.indexer.broadcast.status", 0);
				myPrefs.setAdaptiveDelayEnabled(true);
			}
			// Finised before the broadcast, so the receiver no longer sees Working.
			state = eState.Finised;
			sendBroadcast(intent);
		}
		state = eState.Finised;
	}

	/**
	 * Implemented by NotifyHandler for FreqTableFilesLoader, which polls the interruption and
	 * pause flags and reports progress per file and per record.
	 */
	public interface ProgressNotifier {
		boolean isInterruptionRequested();

		void reportFileStatus(int nCurIndex, int nFilecount);

		void reportRecordStatus(int nCurIndex, int nTotalwords);

		long getNotifyPeriod();

		boolean isPauseRequsted();
	};

	private class NotifyHandler implements ProgressNotifier
	{
		int pbMax=0;
		int pbCurFileBias=0;
		NotificationManager notfManagers;

		public NotifyHandler(NotificationManager notfManagers)
		{
			this.notfManagers=notfManagers;
		}
		@Override
		public long getNotifyPeriod() {
			return 15000L;
		}

		@Override
		public boolean isInterruptionRequested() {
			return runningState == 1;
		}
		@Override
		public boolean isPauseRequsted() {
			return runningState == 2;
		}

		@Override
		public void reportFileStatus(int nCurIndex, int nFilecount) {
			// Each file spans 100 progress units. Example: file 2 of 5 gives max 500 and a bias of
			// 200.
			pbMax = nFilecount *100;
			pbCurFileBias = nCurIndex *100;
		}

		@Override
		public void reportRecordStatus(int nCurIndex, int nTotalwords) {
			// Integer percentage through the current file. Example: record 30 of 120 gives 25, so
			// the bar shows 225 of 500.
			int nProgressIndex=(nCurIndex *100)/ nTotalwords;
			NotificationCompat.Builder mBuilderPr = new NotificationCompat.Builder(IndexerService.this).setProgress(pbMax, pbCurFileBias+ nProgressIndex, false)
					.setSmallIcon(R.drawable.ic_action_refresh).setContentTitle(getString(R.string.sb_reader_is_indexing_data));
			mBuilderPr.setContentIntent(getControllerStartIntent(pbCurFileBias+ nProgressIndex, pbMax, isPauseRequsted()));
			if (isPauseRequsted())
				mBuilderPr.setContentText(getString(R.string.str_indexing_paused));
			else
				mBuilderPr.setContentText(getString(R.string.str_adaptive_reading_will_be_ready_soon_));

			// Notification action buttons are added only from Jelly Bean on; they send the same
			// control broadcasts that the receiver in runIndexing handles.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mBuilderPr.addAction(android.R.drawable.ic_delete, getString(android.R.string.cancel),
						getBroadcastPendingIntent(new Intent("com.miverix.sbreader.IndexerControl.stop")));
				if (isPauseRequsted())
					mBuilderPr.addAction(R.drawable.ic_play, getString(R.string.str_resume),
							getBroadcastPendingIntent(new Intent("com.miverix.sbreader.IndexerControl.resume")));
				else
					mBuilderPr.addAction(R.drawable.ic_pause, getString(R.string.str_pause),
							getBroadcastPendingIntent(new Intent("com.miverix.sbreader.IndexerControl.pause")));
			}
			notfManagers.notify(1, mBuilderPr.build());

			// sending activity broadcast
			Intent intent = new Intent("com.miverix.sbreader.IndexerDataChanged");
			intent.putExtra("pb_max", pbMax);
			intent.putExtra("pb_bias", pbCurFileBias
					+ nProgressIndex);
			intent.putExtra("isPaused", isPauseRequsted());
			sendBroadcast(intent);
		}
	}
}
