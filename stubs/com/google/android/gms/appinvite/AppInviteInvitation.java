// Stand-in for Google Play services' com.google.android.gms.appinvite.AppInviteInvitation (not
// served here; App Invites are shut down). IntentBuilder makes an ACTION_SEND intent carrying the
// title as subject and the message as text; getInvitationIds reads the String[] ids a receiving
// activity may return under the extra "com.google.android.gms.appinvite.RESULT_INVITATION_IDS".
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public final class AppInviteInvitation {
	private AppInviteInvitation() {
	}

	private static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";
	private static final String EXTRA_GOOGLE_ANALYTICS_TRACKING_ID = "com.google.android.gms.appinvite.GOOGLE_ANALYTICS_TRACKING_ID";

	public static String[] getInvitationIds(int resultCode, Intent result) {
		if (resultCode != Activity.RESULT_OK || result == null) {
			return null;
		}
		return result.getStringArrayExtra(EXTRA_INVITATION_IDS);
	}

	public static final class IntentBuilder {
		private final Intent mIntent;

		public IntentBuilder(CharSequence title) {
			mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("text/plain");
			mIntent.putExtra(Intent.EXTRA_SUBJECT, title == null ? null : title.toString());
		}

		public IntentBuilder setMessage(CharSequence message) {
			mIntent.putExtra(Intent.EXTRA_TEXT, message == null ? null : message.toString());
			return this;
		}

		public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
			mIntent.putExtra(EXTRA_GOOGLE_ANALYTICS_TRACKING_ID, trackingId);
			return this;
		}

		public Intent build() {
			return new Intent(mIntent);
		}
	}
}
