/*
 * Stand-in for the Play Games saved-games server (the library is not served): keeps the slots by
 * name in this process. A snapshot committed after a newer commit to its slot (as from a second
 * device) leaves a conflict that every open reports until resolveConflict keeps one side.
 * getSnapshot is the server's version, getConflictingSnapshot the modified one.
 */
package com.google.android.gms.games.snapshot;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the slots in a map in this process and answers every call with a ready result, where the
 * library sends calls to the saved-games server; the client argument is never read.
 */
public final class Snapshots {
    private static final String TAG = "Snapshots";
    private static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
    }

    public interface DeleteSnapshotResult extends Result {
    }

    private static final class Reply implements OpenSnapshotResult, CommitSnapshotResult, DeleteSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;
        private final String conflictId;

        Reply(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
            this.conflictId = conflictId;
        }

        @Override public Status getStatus() { return status; }
        @Override public Snapshot getSnapshot() { return snapshot; }
        @Override public Snapshot getConflictingSnapshot() { return conflictingSnapshot; }
        @Override public String getConflictId() { return conflictId; }
    }

    private static final class Slot {
        int version;
        byte[] data = new byte[0];
        SnapshotMetadata metadata;
        Snapshot conflicting;
        String conflictId;

        Slot(String name) {
            metadata = new SnapshotMetadata(name, null, null);
        }
    }

    private final Map<String, Slot> slots = new HashMap<>();

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        Slot slot = slots.get(name);
        if (slot == null) {
            if (!createIfNotFound) {
                return reply(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
            }
            slot = new Slot(name);
            slots.put(name, slot);
        }
        return opened(slot);
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        Slot slot = slots.get(snapshot.getMetadata().uniqueName);
        if (slot == null || !conflictId.equals(slot.conflictId)) {
            return reply(STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null);
        }
        store(slot, snapshot, snapshot.getMetadata());
        slot.conflicting = null;
        slot.conflictId = null;
        return opened(slot);
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().uniqueName;
        SnapshotMetadata metadata = new SnapshotMetadata(name, change.description, change.coverImage);
        Log.i(TAG, "commit " + name + ": " + change.description + ", cover "
                + (change.coverImage == null ? "none" : change.coverImage.getWidth() + "x" + change.coverImage.getHeight()));
        Slot slot = slots.computeIfAbsent(name, Slot::new);
        if (slot.version == snapshot.version) {
            store(slot, snapshot, metadata);
        } else {
            slot.conflicting = new Snapshot(snapshot.version, snapshot.getSnapshotContents().data, metadata);
            slot.conflictId = UUID.randomUUID().toString();
        }
        return reply(0, null, null, null);
    }

    /** Closes an opened snapshot; its changes never reach the slot. */
    public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        Log.i(TAG, "discard " + snapshot.getMetadata().uniqueName);
    }

    public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
        slots.remove(metadata.uniqueName);
        return reply(0, null, null, null);
    }

    private PendingResult<OpenSnapshotResult> opened(Slot slot) {
        Snapshot server = new Snapshot(slot.version, slot.data, slot.metadata);
        if (slot.conflictId != null) {
            return reply(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, server, slot.conflicting, slot.conflictId);
        }
        return reply(0, server, null, null);
    }

    private static void store(Slot slot, Snapshot snapshot, SnapshotMetadata metadata) {
        slot.data = snapshot.getSnapshotContents().data;
        slot.metadata = metadata;
        slot.version++;
    }

    private static <R extends Result> PendingResult<R> reply(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
        @SuppressWarnings("unchecked")
        R result = (R) new Reply(statusCode, snapshot, conflictingSnapshot, conflictId);
        // The result is ready at once, so await and setResultCallback never wait on a server.
        return PendingResults.immediatePendingResult(result);
    }
}
