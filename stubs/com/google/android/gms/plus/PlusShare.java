// Stand-in for Google Play services' com.google.android.gms.plus.PlusShare (not served here;
// Google+ is shut down). The Builder makes an ACTION_SEND intent for the Google+ app package, so
// where that app is missing, starting it throws ActivityNotFoundException.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public final class PlusShare {
	private PlusShare() {
	}

	private static final String PLUS_PACKAGE = "com.google.android.apps.plus";
	private static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
	private static final String EXTRA_CONTENT_DEEP_LINK_ID = "com.google.android.apps.plus.CONTENT_DEEP_LINK_ID";
	private static final String EXTRA_CONTENT_DEEP_LINK_METADATA = "com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA";

	public static class Builder {
		private final Intent mIntent;
		private final Activity mActivity;

		public Builder(Activity launchingActivity) {
			mActivity = launchingActivity;
			mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setPackage(PLUS_PACKAGE);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setType(String mimeType) {
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mIntent.putExtra(EXTRA_CONTENT_URL, uri == null ? null : uri.toString());
			return this;
		}

		/**
		 * Attaches a deep link id with its title, description and thumbnail. Needs the launching
		 * activity and a non-empty id.
		 */
		public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
			if (mActivity == null) {
				throw new IllegalStateException("Must include the launching activity with PlusShare.Builder constructor before setting deep links");
			}
			if (TextUtils.isEmpty(deepLinkId)) {
				throw new IllegalArgumentException("The deepLinkId parameter is required.");
			}
			Bundle metadata = new Bundle();
			metadata.putString("title", title);
			metadata.putString("description", description);
			if (thumbnailUri != null) {
				metadata.putString("thumbnailUrl", thumbnailUri.toString());
			}
			mIntent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, deepLinkId);
			mIntent.putExtra(EXTRA_CONTENT_DEEP_LINK_METADATA, metadata);
			mIntent.setType("text/plain");
			return this;
		}

		public Intent getIntent() {
			return new Intent(mIntent);
		}
	}
}
