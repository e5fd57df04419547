// Stand-in for com.errorlog.report.ErrorReporter (library unknown, not served): reports an
// exception through the Crashlytics stand-in, which keeps it in the device log.
package com.errorlog.report;

import com.crashlytics.android.Crashlytics;

public class ErrorReporter {
	public static void logException(Throwable throwable) {
		Crashlytics.logException(throwable);
	}
}
