// Stand-in for Google Play services' com.google.android.gms.games.snapshot.Snapshots (not served
// here): saved games. See com.google.android.gms.games.Games for how the stand-in keeps them and
// when it reports a conflict.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Snapshots {

	/**
	 * Status 0 with getSnapshot(); 4000 (not found, createIfNotFound false); 4004 (conflict) with
	 * getSnapshot() = the stored version, getConflictingSnapshot() = the version whose commit
	 * conflicted, and getConflictId() for resolveConflict.
	 */
	interface OpenSnapshotResult extends Result {
		Snapshot getSnapshot();

		Snapshot getConflictingSnapshot();

		String getConflictId();
	}

	/** Status 0 when stored; 4004 when the snapshot changed since it was opened. */
	interface CommitSnapshotResult extends Result {
	}

	PendingResult<OpenSnapshotResult> open(GoogleApiClient apiClient, String fileName, boolean createIfNotFound);

	PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient apiClient, Snapshot snapshot,
			SnapshotMetadataChange metadataChange);

	PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient apiClient, String conflictId, Snapshot snapshot);
}
