// Stand-in for Google Play services' com.google.android.gms.drive.Drive (not served here; the
// Drive Android API is shut down): the API and app-folder scope a GoogleApiClient may be built
// with.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
	private Drive() {
	}

	public static final Api API = new Api("Drive.API");
	public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
