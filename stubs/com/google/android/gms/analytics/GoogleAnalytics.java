// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (not served
// here; Universal Analytics is shut down). Nothing leaves the device: each hit a Tracker sends is
// written to the log (tag "GAv4-StandIn") and kept in a list, read with getSentHits() (stand-in
// only, for tests).
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
	static final String TAG = "GAv4-StandIn";

	private static GoogleAnalytics sInstance;
	private static final List<Map<String, String>> sSentHits = new ArrayList<Map<String, String>>();

	private final Context mContext;
	private boolean mDryRun;

	private GoogleAnalytics(Context context) {
		mContext = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sInstance;
	}

	/** With dry run on, the real library sends nothing; the stand-in marks the hits it keeps. */
	public void setDryRun(boolean dryRun) {
		mDryRun = dryRun;
	}

	/** A tracker configured by the XML resource configResId. */
	public Tracker newTracker(int configResId) {
		String name;
		try {
			name = mContext.getResources().getResourceEntryName(configResId);
		} catch (RuntimeException e) {
			name = Integer.toString(configResId);
		}
		return new Tracker(this, name);
	}

	void keep(String trackerName, Map<String, String> hit) {
		Log.i(TAG, (mDryRun ? "dry run " : "") + trackerName + ": " + hit);
		synchronized (sSentHits) {
			sSentHits.add(Collections.unmodifiableMap(hit));
		}
	}

	/** Stand-in only: the hits sent so far in this process, oldest first. */
	public static List<Map<String, String>> getSentHits() {
		synchronized (sSentHits) {
			return new ArrayList<Map<String, String>>(sSentHits);
		}
	}

	/** Stand-in only: forgets the kept hits. */
	public static void clearSentHits() {
		synchronized (sSentHits) {
			sSentHits.clear();
		}
	}
}
