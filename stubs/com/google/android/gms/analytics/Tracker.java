// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (not served here).
// send() hands the hit, with the values set by set(), to GoogleAnalytics, which logs and keeps it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics mAnalytics;
	private final String mName;
	private final Map<String, String> mValues = new HashMap<String, String>();
	private boolean mAdvertisingIdCollection;

	Tracker(GoogleAnalytics analytics, String name) {
		mAnalytics = analytics;
		mName = name;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		mAdvertisingIdCollection = enabled;
	}

	/** Sets a value sent with every later hit of this tracker, e.g. "&cd" for the screen name. */
	public void set(String key, String value) {
		synchronized (mValues) {
			if (value == null) {
				mValues.remove(key);
			} else {
				mValues.put(key, value);
			}
		}
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		synchronized (mValues) {
			hit.putAll(mValues);
		}
		if (params != null) {
			hit.putAll(params);
		}
		if (mAdvertisingIdCollection) {
			hit.put("&ate", "1");
		}
		mAnalytics.keep(mName, hit);
	}
}
