/*
 * Stand-in for the Play Games library's SnapshotContents (not served): the bytes of an opened
 * snapshot.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {
    byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        // Always true here, unlike the library's writeBytes.
        return true;
    }
}
