package com.miverix;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatDelegate;

import com.miverix.common1.R;

/**
 * using for Trackable applications
 */
public class ExApp extends Application {

    public static final String COM_NDFL_TRACKABLE_APP_STARTED = "com.miverix.Trackable_app.STARTED", PACKAGE = "Package";
    private static boolean isFirstStart = true;
    @Override
    public void onCreate() {
        super.onCreate();
        // The static flag limits the broadcast and the vector setting to the first onCreate in
        // this process, even if onCreate runs again.
        if (isFirstStart) {
            Intent intent = new Intent(COM_NDFL_TRACKABLE_APP_STARTED);
            intent.putExtra(PACKAGE, getPackageName());
            sendBroadcast(intent);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(getResources().getBoolean(R.bool.useVectors));
            isFirstStart = false;
        }
    }

}
