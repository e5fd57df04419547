/*
 * Loads an array of URIs in parallel background tasks, tracks how many files they have processed,
 * and lets broadcasts cancel the load or move its progress into a notification. startActionStart
 * packs the URIs and flags into an intent; onHandleIntent unpacks them on the worker thread and
 * calls handleActionStart. That method splits the URIs into chunks, runs one URI_Loader per chunk,
 * then polls once a second until every task ends or a cancel arrives. CancelBCReceiver either sets
 * the shared cancel flag or registers a FileLoaderBR, which draws a throttled progress
 * notification from mTotalFiles and mProcessedFiles.
 */
package com.velvirix.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.miverix.Util;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.util.URI_Loader;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class FileLoaderService extends IntentService {

	/**
	 * Milliseconds FileLoaderBR waits between two progress notifications.
	 */
	static final public int MIN_PERIOD_BETWEEN_NOTIFICATIONS=5000;

	private static final String ACTION_START	="com.velvirix.service.action.start";
	private static final String ACTION_INTERRUPT="com.velvirix.service.action.interrupt";
	private static final String ACTION_GO_BCKGR ="com.velvirix.service.action.gobackground";

	private static final String EXTRA_URI_ARR		= "com.velvirix.service.extra.URI_ARR";
	private static final String EXTRA_FIX_URI_FLAGS	= "com.velvirix.service.extra.FIX_FLAG";
	private static final String EXTRA_IS_FIXING		= "com.velvirix.service.extra.IS_FIXING";
	
	/**
	 * Volatile because CancelBCReceiver writes it on the main thread while the polling loop in
	 * handleActionStart reads it on the worker thread.
	 */
	private volatile boolean isCancelRequested=false;
	private FileLoaderBR fileLoaderReciever;
	private int mTotalFiles;
	private int mProcessedFiles;

	public FileLoaderService() 
	{
		super("FileLoaderService");
	}

	class CancelBCReceiver extends BroadcastReceiver
	{
		public IntentFilter getIntentFilter()
		{
			IntentFilter intentFilter=new IntentFilter(ACTION_INTERRUPT);
			intentFilter.addAction(ACTION_GO_BCKGR);
			
			return intentFilter;
		}
		@Override public void onReceive(Context context, Intent intent) {
			String strAction=intent.getAction();
			if(ACTION_INTERRUPT.equals(strAction))isCancelRequested=true;
			else if(ACTION_GO_BCKGR.equals(strAction))
			{// alternating fileLoaderReciever
				// Unregistering the previous receiver first keeps a single progress receiver, so
				// repeated go-background broadcasts do not stack notifications.
				if(fileLoaderReciever!=null)unregisterReceiver(fileLoaderReciever);
				fileLoaderReciever=new FileLoaderBR();
				registerReceiver(fileLoaderReciever, fileLoaderReciever.getIntentFilter());
			}
		}
   }
	/**
	 * Turns loader status broadcasts into the progress notification with id 1050, and unregisters
	 * itself once the last task reports that it has finished.
	 */
	class FileLoaderBR extends BroadcastReceiver
	{
		private long lastPublishTime=0;
		protected IntentFilter getIntentFilter()
		{
			return new IntentFilter("com.miverix.util.URI_loader.STATUS_CHANGED");
		}
		
		/**
		 * Fetched from the enclosing service when the receiver is constructed.
		 */
		private final NotificationManager mNotifyMgr=
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction=intent.getAction();
			if("com.miverix.util.URI_loader.STATUS_CHANGED".equals(strAction))
			{
				String strOperation=intent.getStringExtra("Operation");
				// A WorkFinished broadcast that is not for the last task falls through to the
				// throttled update below.
				if("WorkFinished".equals(strOperation)
						&& intent.getBooleanExtra("isLastTask", false))
				{
					mNotifyMgr.cancel(1050);
					unregisterReceiver(this);
					fileLoaderReciever=null;
				}
				else if((lastPublishTime+MIN_PERIOD_BETWEEN_NOTIFICATIONS)<System.currentTimeMillis())
				{
					NotificationCompat.Builder builder=
							  new NotificationCompat.Builder(
									FileLoaderService.this);
					builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
					builder=builder
							.setSmallIcon(R.drawable.ic_book_add)
							.setContentTitle(getString(R.string.str_loading_files))
							.setProgress(mTotalFiles, mProcessedFiles, false)
							.setContentText(getString(R.string.str_files_processed, mProcessedFiles, mTotalFiles));
					mNotifyMgr.notify(1050,builder.build());
					lastPublishTime=System.currentTimeMillis();
				}
			}
		}
	};
	
	/**
	 * Starts this service to load the given URIs. If the service is already
	 * performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	public static void startActionStart(Context context,
			Uri[] arrUri,
			int fixUriFlags, boolean isFixing) 
	{
		Intent intent = new Intent(context, FileLoaderService.class);
		intent.setAction(ACTION_START);
		intent.putExtra(EXTRA_URI_ARR, arrUri);
		intent.putExtra(EXTRA_FIX_URI_FLAGS, fixUriFlags);
		intent.putExtra(EXTRA_IS_FIXING, isFixing);
		context.startService(intent);
	}
	public static void startActionInterrupt(Context context)
	{// asks a running load to cancel its tasks
		context.sendBroadcast(new Intent(ACTION_INTERRUPT));
	}
	public static void setActionGoBackground(Context context)
	{
		context.sendBroadcast(new Intent(ACTION_GO_BCKGR));
	}
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_START.equals(action)) {
				Parcelable[] arr=intent.getParcelableArrayExtra(EXTRA_URI_ARR);
				Uri[] arrUri=null;
				// Arrays.copyOf with Uri[].class turns the Parcelable[] from the extras into a
				// Uri[] that handleActionStart can take.
				if(arr!=null)arrUri = Arrays.copyOf(arr, arr.length,Uri[].class);
				int nFixFlags=intent.getIntExtra(EXTRA_FIX_URI_FLAGS, 0);
				boolean isFixing=intent.getBooleanExtra(EXTRA_IS_FIXING, false);
				// If the extra is missing, the intent is ignored.
				if(arrUri!=null)handleActionStart(arrUri, nFixFlags, isFixing);
			} 
		}
	}
	
	/**
	 * Blocks the IntentService worker thread until all loader tasks finish or a cancel is seen, so
	 * queued start intents run one after another.
	 */
	private void handleActionStart(Uri[] vUris, int fixLoadedUriFlags, boolean isFixing) {
		final int TASKS_PER_THREAD=6;
		// Example: 20 URIs give 20/6 = 3, raised to 4 chunks, and a chunk size of ceil(20/4) = 5;
		// 4 URIs give 0, raised to 1 chunk of size 4.
		int nChunks=vUris.length/TASKS_PER_THREAD;
		if(nChunks<1)nChunks=1;
		else nChunks++;
		
		Uri[][] vUrisChunks=Util.divideArray(vUris,(int)Math.ceil(vUris.length/(double)nChunks));
		URI_Loader.Builder fileLoadBuilder=new URI_Loader.Builder(getApplicationContext());
		fileLoadBuilder.setIsSDCardPrefferable(true)
			.setImgCacheDir(new File(getCacheDir(),"book_covers"))
			.setBookSubDir("book_lib")
			.setIsSDCardPrefferable(false)
			.setForcedLocalCopy(false);
		if(isFixing)
		{
			fileLoadBuilder.setUriHoldingFlags(fixLoadedUriFlags);
			fileLoadBuilder.setIsPermissionAsk(true);
		}
		HashSet<URI_Loader> taskSet=new HashSet<URI_Loader>();
		
		for(Uri[] vCurUri:vUrisChunks)
		{
			URI_Loader fileLoad=fileLoadBuilder.create();
			taskSet.add(fileLoad);
			// THREAD_POOL_EXECUTOR lets the chunks run at the same time instead of one by one.
			fileLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vCurUri);
		}
		mTotalFiles=vUris.length;
		final CancelBCReceiver cancelReceiver=new CancelBCReceiver();
		// The receiver is registered only after all tasks are launched, so an interrupt broadcast
		// sent before this point is not seen, nor is one that stopped an earlier load.
		isCancelRequested=false;
		registerReceiver(cancelReceiver, cancelReceiver.getIntentFilter());
		int nFinishedFiles=0;
		while(true)
		{
			if(isCancelRequested)
			{
				// cancel(false) does not interrupt threads that are already running; each task has
				// to notice its own cancellation.
				for(URI_Loader task:taskSet)task.cancel(false);
				taskSet.clear();
				break;
			}
			HashSet<URI_Loader> taskToRemoveSet=new HashSet<URI_Loader>();
			// Finished tasks leave the set, so their files are kept in nFinishedFiles.
			int nProcessed=nFinishedFiles;
			for(URI_Loader task:taskSet)
			{
				if(task.getStatus()==AsyncTask.Status.FINISHED)
				{
					taskToRemoveSet.add(task);
					nFinishedFiles+=task.getFilesProcessed();
				}
				// A task that finished in this pass still counts here and in nFinishedFiles; it is
				// removed below, so next time only nFinishedFiles carries it. Example: earlier
				// total 5, finished task 4, running task 2 gives 11.
				nProcessed+=task.getFilesProcessed();
			}
			mProcessedFiles=nProcessed;
			taskSet.removeAll(taskToRemoveSet);
			if(taskSet.size()==0)break;
			// One-second poll; an interrupted sleep just starts the next pass early.
			try {Thread.sleep(1000);}catch(InterruptedException ie){;}
		}
		unregisterReceiver(cancelReceiver);
	}

}
