// Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotContents (not
// served here): the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
	/** Returns a copy of the contents. */
	byte[] readFully() throws IOException;

	/** Replaces the contents; false when the snapshot is already closed. */
	boolean writeBytes(byte[] content);
}
