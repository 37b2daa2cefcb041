/*
 * Stand-in for the Play Games library's Snapshot (not served): one opened copy of a saved-game slot,
 * remembering the slot version it was opened at.
 */
package com.google.android.gms.games.snapshot;

/**
 * A plain class carrying a slot version, unlike the library's Snapshot interface.
 */
public final class Snapshot {
    final int version;
    private final SnapshotContents contents;
    private final SnapshotMetadata metadata;

    Snapshot(int version, byte[] data, SnapshotMetadata metadata) {
        this.version = version;
        this.contents = new SnapshotContents(data);
        this.metadata = metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
