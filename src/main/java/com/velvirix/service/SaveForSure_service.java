/*
 * A started service that connects a GoogleApiClient for the Plus, Games and Drive app-folder APIs
 * and, once connected, uploads preferences and the items database on a background task while an
 * upload notification is shown. Each start command calls connect. A failed or suspended connection
 * stops the service, and so does the end of the upload, after it cancels the notification.
 * onDestroy disconnects the client.
 */
package com.velvirix.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.MyPreferences;

public class SaveForSure_service extends Service implements 
		GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener
{
	private GoogleApiClient gApiClient;
	private NotificationManager mNotifyMgr;

	/**
	 * Binding is not supported; the service is used only through startService.
	 */
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotifyMgr=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		GoogleApiClient.Builder builder=new GoogleApiClient.Builder(getApplicationContext(),this,this);
		gApiClient=builder.addApi(Plus.API)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.addApi(Games.API)
			.addScope(Games.SCOPE_GAMES)
			.addApi(Drive.API)
			.addScope(Drive.SCOPE_APPFOLDER)
			.build();
	}
	@Override
	public void onDestroy() {
		gApiClient.disconnect();
	}
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		gApiClient.connect();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		stopSelf();
	}

	@Override public void onConnectionSuspended(int cause) {
		stopSelf();
	}

	@Override public void onConnected(Bundle connectionHint) {
		NotificationCompat.Builder mBuilderPr =
			new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_cloud_upload)
			.setContentTitle(getString(R.string.str_sb_reader_is_uploading));

		// Id 2 is the id that onPostExecute cancels when the upload ends.
		mNotifyMgr.notify(2, mBuilderPr.build());
		final MyPreferences prefs=new MyPreferences(getApplicationContext());
		final ItemsOpenHelper db=new ItemsOpenHelper(getApplicationContext());
		new AsyncTask<Void, Void, Integer>(){
			@Override protected Integer doInBackground(Void... params) {
				try{
					prefs.saveToCloudNow(gApiClient,db);
					// Runs only if saveToCloudNow does not throw, so a failed upload leaves the
					// dirty flag set.
					prefs.setIsDirty(false);
				}catch(Exception xep){
					// upload errors are ignored; the service stops afterwards
				}
				return null;
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				mNotifyMgr.cancel(2);
				// Runs on the main thread after the upload, whether it succeeded or not.
				stopSelf();
			}
			
		}.execute();
	}
}
