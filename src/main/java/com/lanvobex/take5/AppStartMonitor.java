/*
 * Initialises the Facebook SDK with the application context only when a started-app broadcast
 * names this app's own package.
 */
package com.lanvobex.take5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;

public class AppStartMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.miverix.Trackable_app.STARTED".equals(intent.getAction())) {
            String startedPackage = intent.getStringExtra("Package");
            // A missing Package extra yields null, which never equals the package name.
            if (context.getPackageName().equals(startedPackage)) {
                FacebookSdk.sdkInitialize(context.getApplicationContext());
            }
        }
    }

}
