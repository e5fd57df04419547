// Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotMetadataChange
// (not served here): metadata written with a commit.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadataChange {

	/** The new description, or null to keep the stored one. */
	String getDescription();

	final class Builder {
		private String mDescription;

		public Builder setDescription(String description) {
			mDescription = description;
			return this;
		}

		public SnapshotMetadataChange build() {
			final String description = mDescription;
			return new SnapshotMetadataChange() {
				@Override
				public String getDescription() {
					return description;
				}
			};
		}
	}
}
