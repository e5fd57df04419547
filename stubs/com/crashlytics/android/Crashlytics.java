// Stand-in for com.crashlytics.android.Crashlytics (not served here): nothing leaves the device.
// Each logged exception is written to the log (android.util.Log, tag "CrashlyticsStandIn") with
// its stack trace; start() notes the application in the log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "CrashlyticsStandIn";

	private static volatile String sPackageName;

	public static void start(Context context) {
		sPackageName = context.getPackageName();
		Log.i(TAG, "started for " + sPackageName);
	}

	public static void logException(Throwable throwable) {
		if (throwable == null) {
			Log.w(TAG, "logException called with null");
			return;
		}
		Log.e(TAG, "non-fatal exception" + (sPackageName == null ? "" : " in " + sPackageName), throwable);
	}
}
