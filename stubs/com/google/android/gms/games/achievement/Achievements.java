// Stand-in for Google Play services' com.google.android.gms.games.achievement.Achievements (not
// served here). See com.google.android.gms.games.Games for where the stand-in keeps the steps.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {
	/** Adds numSteps to the incremental achievement id. The client must be connected. */
	void increment(GoogleApiClient apiClient, String id, int numSteps);
}
