package com.miverix.crash;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Crash reporting over Crashlytics.
 */
public final class CrUtil {

    private CrUtil() {
    }

    public static void init(Context context) {
        Crashlytics.start(context);
    }

    /**
     * Reports a caught exception. A null one (e.g. an error without a cause) is ignored.
     */
    public static void sendCrash(Throwable throwable) {
        if (throwable != null) {
            Crashlytics.logException(throwable);
        }
    }
}
