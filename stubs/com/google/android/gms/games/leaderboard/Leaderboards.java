// Stand-in for Google Play services' com.google.android.gms.games.leaderboard.Leaderboards (not
// served here). See com.google.android.gms.games.Games for where the stand-in keeps the scores.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Leaderboards {
	/** Submits score to the leaderboard leaderboardId. The client must be connected. */
	void submitScore(GoogleApiClient apiClient, String leaderboardId, long score);
}
