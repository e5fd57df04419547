// Stand-in for Google Play services' com.google.android.gms.games.Games (not served here).
//
// Everything is kept on the device, in the Context of the GoogleApiClient (which must be
// connected, else IllegalStateException as with the real API):
//   - achievements: SharedPreferences "gms_games_standin", int "achievement_steps:<id>" = sum of
//     the steps sent by Achievements.increment;
//   - leaderboards: same file, long "leaderboard_best:<id>" = highest score submitted;
//   - snapshots: kept outside the app's data, as in the cloud, so clearing the app's data keeps
//     them: one file per name, <external storage>/gms_standin/snapshots/<name>. Each commit raises
//     a version (in <external storage>/gms_standin/snapshots.properties). A commitAndClose over a
//     snapshot whose stored version changed after it was opened is not stored: it comes back with
//     status 4004 (conflict) and is kept in gms_standin/snapshot_conflicts/<name>; the next open
//     of that name returns status 4004 with getSnapshot() = the stored version,
//     getConflictingSnapshot() = the conflicting one and getConflictId(); resolveConflict with that
//     id stores the given snapshot's contents and returns status 0 with the new version.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
	private Games() {
	}

	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final Achievements Achievements = DeviceGamesStore.INSTANCE;
	public static final Leaderboards Leaderboards = DeviceGamesStore.INSTANCE;
	public static final Snapshots Snapshots = DeviceGamesStore.INSTANCE;
}
