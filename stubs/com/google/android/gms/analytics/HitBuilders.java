// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders (not served
// here): builders of the parameter maps that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * The public HitBuilder also offers setters such as setCustomDimension and setCustomMetric,
	 * which this stub does not have.
	 */
	protected static class HitBuilder<T extends HitBuilder> {
		private final Map<String, String> mParams = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public final T set(String paramName, String paramValue) {
			if (paramName != null) {
				mParams.put(paramName, paramValue);
			}
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			set("&t", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			return set("&exd", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return set("&exf", fatal ? "1" : "0");
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder(String category, String variable, long value) {
			set("&t", "timing");
			set("&utc", category);
			set("&utv", variable);
			set("&utt", Long.toString(value));
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}
}
