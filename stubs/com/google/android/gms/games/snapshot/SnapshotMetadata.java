/*
 * Stand-in for the Play Games library's SnapshotMetadata (not served): the slot's name, description
 * and cover image.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Name, description and cover only; no library getters.
 */
public final class SnapshotMetadata {
    final String uniqueName;
    final String description;
    final Bitmap coverImage;

    SnapshotMetadata(String uniqueName, String description, Bitmap coverImage) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.coverImage = coverImage;
    }
}
