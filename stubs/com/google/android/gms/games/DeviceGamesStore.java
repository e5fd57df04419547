// Stand-in implementation behind com.google.android.gms.games.Games (Play services are not served
// here): keeps achievements, leaderboard scores and snapshots on the device, as described in
// Games.java.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

final class DeviceGamesStore implements Achievements, Leaderboards, Snapshots {
	static final DeviceGamesStore INSTANCE = new DeviceGamesStore();

	static final String PREFS = "gms_games_standin";
	static final String KEY_ACHIEVEMENT_STEPS = "achievement_steps:";
	static final String KEY_LEADERBOARD_BEST = "leaderboard_best:";
	static final String KEY_SNAPSHOT_VERSION = "snapshot_version:";
	static final String KEY_SNAPSHOT_DESCRIPTION = "snapshot_description:";
	static final String KEY_SNAPSHOT_CONFLICT = "snapshot_conflict:";
	/** The saved games live outside the app's data, as in the cloud: clearing the data keeps them. */
	static final String STORE_DIR = "gms_standin";
	static final String SNAPSHOT_DIR = "snapshots";
	static final String CONFLICT_DIR = "snapshot_conflicts";
	static final String STATE_FILE = "snapshots.properties";

	static final int STATUS_OK = 0;
	static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
	static final int STATUS_SNAPSHOT_COMMIT_FAILED = 4003;
	static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

	private static final String TAG = "GamesStandIn";

	private DeviceGamesStore() {
	}

	private static Context contextOf(GoogleApiClient apiClient) {
		if (apiClient == null || !apiClient.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return apiClient.getContext();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ---- Achievements

	@Override
	public void increment(GoogleApiClient apiClient, String id, int numSteps) {
		Context context = contextOf(apiClient);
		synchronized (DeviceGamesStore.class) {
			SharedPreferences prefs = prefs(context);
			// Steps only ever add up here. No total is known, so nothing unlocks, and the count is
			// not held at the achievement's total as Play Games does for an incremental
			// achievement.
			int steps = prefs.getInt(KEY_ACHIEVEMENT_STEPS + id, 0) + numSteps;
			prefs.edit().putInt(KEY_ACHIEVEMENT_STEPS + id, steps).commit();
			Log.i(TAG, "achievement " + id + " +" + numSteps + " = " + steps);
		}
	}

	// ---- Leaderboards

	@Override
	public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
		Context context = contextOf(apiClient);
		synchronized (DeviceGamesStore.class) {
			SharedPreferences prefs = prefs(context);
			String key = KEY_LEADERBOARD_BEST + leaderboardId;
			// The higher score always wins here. A real leaderboard can be set so that a smaller
			// score is better, and then it keeps the lowest.
			if (!prefs.contains(key) || prefs.getLong(key, 0) < score) {
				prefs.edit().putLong(key, score).commit();
			}
			Log.i(TAG, "leaderboard " + leaderboardId + " score " + score + ", best " + prefs.getLong(key, score));
		}
	}

	// ---- Snapshots

	@Override
	public PendingResult<OpenSnapshotResult> open(GoogleApiClient apiClient, String fileName, boolean createIfNotFound) {
		Context context = contextOf(apiClient);
		// The file work runs on the calling thread, under one class-wide lock, before the result
		// is built. With Play services the call hands back its PendingResult at once and the work
		// happens elsewhere, so here a call on the main thread waits on disk I/O.
		synchronized (DeviceGamesStore.class) {
			File file = snapshotFile(context, fileName);
			try {
				if (!file.exists()) {
					if (!createIfNotFound) {
						return openResult(STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
					}
					writeFile(file, new byte[0]);
					raiseVersion(context, fileName);
				}
				long version = version(context, fileName);
				DeviceSnapshot snapshot = new DeviceSnapshot(fileName, version, readFile(file));
				File conflictFile = conflictFile(context, fileName);
				if (conflictFile.exists()) {
					DeviceSnapshot conflicting = new DeviceSnapshot(fileName, version, readFile(conflictFile));
					String conflictId = state(context, KEY_SNAPSHOT_CONFLICT + fileName, null);
					Log.i(TAG, "snapshot " + fileName + " opened with conflict " + conflictId);
					return openResult(STATUS_SNAPSHOT_CONFLICT, snapshot, conflicting, conflictId);
				}
				return openResult(STATUS_OK, snapshot, null, null);
			} catch (IOException e) {
				Log.w(TAG, "snapshot " + fileName + " unreadable", e);
				return openResult(STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, null, null, null);
			}
		}
	}

	@Override
	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient apiClient, Snapshot snapshot,
			SnapshotMetadataChange metadataChange) {
		Context context = contextOf(apiClient);
		DeviceSnapshot deviceSnapshot = (DeviceSnapshot) snapshot;
		synchronized (DeviceGamesStore.class) {
			if (deviceSnapshot.closed) {
				throw new IllegalStateException("Snapshot " + deviceSnapshot.name + " is already closed");
			}
			deviceSnapshot.closed = true;
			String name = deviceSnapshot.name;
			try {
				if (deviceSnapshot.baseVersion == version(context, name)) {
					writeFile(snapshotFile(context, name), deviceSnapshot.data);
					long version = raiseVersion(context, name);
					// Only the description is stored. A real SnapshotMetadataChange can also carry
					// a cover image, played time and progress value, and nothing here keeps them.
					if (metadataChange != null && metadataChange.getDescription() != null) {
						setState(context, KEY_SNAPSHOT_DESCRIPTION + name, metadataChange.getDescription());
					}
					Log.i(TAG, "snapshot " + name + " committed, version " + version);
					return commitResult(STATUS_OK);
				}
				// Changed since it was opened: kept aside, surfaced by the next open.
				writeFile(conflictFile(context, name), deviceSnapshot.data);
				String conflictId = UUID.randomUUID().toString();
				setState(context, KEY_SNAPSHOT_CONFLICT + name, conflictId);
				Log.i(TAG, "snapshot " + name + " commit conflicts (opened at version " + deviceSnapshot.baseVersion
						+ ", stored " + version(context, name) + "), conflict " + conflictId);
				return commitResult(STATUS_SNAPSHOT_CONFLICT);
			} catch (IOException e) {
				Log.w(TAG, "snapshot " + name + " not written", e);
				return commitResult(STATUS_SNAPSHOT_COMMIT_FAILED);
			}
		}
	}

	@Override
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient apiClient, String conflictId, Snapshot snapshot) {
		Context context = contextOf(apiClient);
		DeviceSnapshot deviceSnapshot = (DeviceSnapshot) snapshot;
		synchronized (DeviceGamesStore.class) {
			String name = deviceSnapshot.name;
			String pendingId = state(context, KEY_SNAPSHOT_CONFLICT + name, null);
			if (conflictId == null || !conflictId.equals(pendingId)) {
				return openResult(STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null);
			}
			try {
				writeFile(snapshotFile(context, name), deviceSnapshot.data);
				long version = raiseVersion(context, name);
				deviceSnapshot.closed = true;
				conflictFile(context, name).delete();
				setState(context, KEY_SNAPSHOT_CONFLICT + name, null);
				Log.i(TAG, "snapshot " + name + " conflict " + conflictId + " resolved, version " + version);
				return openResult(STATUS_OK, new DeviceSnapshot(name, version, deviceSnapshot.data), null, null);
			} catch (IOException e) {
				Log.w(TAG, "snapshot " + name + " not written", e);
				return openResult(STATUS_SNAPSHOT_COMMIT_FAILED, null, null, null);
			}
		}
	}

	private static long version(Context context, String name) {
		return Long.parseLong(state(context, KEY_SNAPSHOT_VERSION + name, "0"));
	}

	private static long raiseVersion(Context context, String name) throws IOException {
		long version = version(context, name) + 1;
		setState(context, KEY_SNAPSHOT_VERSION + name, Long.toString(version));
		return version;
	}

	private static File storeDir() {
		return new File(Environment.getExternalStorageDirectory(), STORE_DIR);
	}

	private static String state(Context context, String key, String defaultValue) {
		Properties props = new Properties();
		File file = new File(storeDir(), STATE_FILE);
		try {
			if (file.exists()) {
				props.load(new java.io.ByteArrayInputStream(readFile(file)));
			}
		} catch (IOException e) {
			Log.w(TAG, "state unreadable", e);
		}
		return props.getProperty(key, defaultValue);
	}

	/** A null value removes the key. */
	private static void setState(Context context, String key, String value) throws IOException {
		Properties props = new Properties();
		File file = new File(storeDir(), STATE_FILE);
		if (file.exists()) {
			props.load(new java.io.ByteArrayInputStream(readFile(file)));
		}
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		props.store(out, null);
		writeFile(file, out.toByteArray());
	}

	private static File snapshotFile(Context context, String name) {
		return new File(new File(storeDir(), SNAPSHOT_DIR), name);
	}

	private static File conflictFile(Context context, String name) {
		return new File(new File(storeDir(), CONFLICT_DIR), name);
	}

	private static byte[] readFile(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					return Arrays.copyOf(data, off);
				}
				off += n;
			}
			return data;
		} finally {
			in.close();
		}
	}

	private static void writeFile(File file, byte[] data) throws IOException {
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File tmp = new File(dir, file.getName() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
			out.getFD().sync();
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("cannot replace " + file);
		}
	}

	private static PendingResult<OpenSnapshotResult> openResult(final int statusCode, final Snapshot snapshot,
			final Snapshot conflictingSnapshot, final String conflictId) {
		return PendingResult.<OpenSnapshotResult>completed(new OpenSnapshotResult() {
			@Override
			public Status getStatus() {
				return new Status(statusCode);
			}

			@Override
			public Snapshot getSnapshot() {
				return snapshot;
			}

			@Override
			public Snapshot getConflictingSnapshot() {
				return conflictingSnapshot;
			}

			@Override
			public String getConflictId() {
				return conflictId;
			}
		});
	}

	private static PendingResult<CommitSnapshotResult> commitResult(final int statusCode) {
		return PendingResult.<CommitSnapshotResult>completed(new CommitSnapshotResult() {
			@Override
			public Status getStatus() {
				return new Status(statusCode);
			}
		});
	}

	/** An open snapshot: its name, the stored version it was opened at, and its contents. */
	private static final class DeviceSnapshot implements Snapshot, SnapshotContents {
		final String name;
		final long baseVersion;
		byte[] data;
		boolean closed;

		DeviceSnapshot(String name, long baseVersion, byte[] data) {
			this.name = name;
			this.baseVersion = baseVersion;
			this.data = data.clone();
		}

		@Override
		public SnapshotContents getSnapshotContents() {
			return this;
		}

		@Override
		public byte[] readFully() throws IOException {
			if (closed) {
				throw new IOException("Snapshot " + name + " is closed");
			}
			return data.clone();
		}

		@Override
		public boolean writeBytes(byte[] content) {
			if (closed) {
				return false;
			}
			data = content.clone();
			return true;
		}
	}
}
