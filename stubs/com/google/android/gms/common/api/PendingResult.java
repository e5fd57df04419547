// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served
// here). The stand-in APIs finish their work when called, so await() hands back the result at once.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

	/** Blocks until the result is ready and returns it. */
	public abstract R await();

	/** A pending result that is already complete (stand-in only). */
	public static <R extends Result> PendingResult<R> completed(final R result) {
		return new PendingResult<R>() {
			@Override
			public R await() {
				return result;
			}
		};
	}
}
