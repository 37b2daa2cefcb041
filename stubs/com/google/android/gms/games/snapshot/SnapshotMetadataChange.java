/*
 * Stand-in for the Play Games library's SnapshotMetadataChange (not served): the description and
 * cover image that a commit sets.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Carries only a description and a cover image; the library's played-time and progress settings
 * are absent.
 */
public final class SnapshotMetadataChange {
    final String description;
    final Bitmap coverImage;

    private SnapshotMetadataChange(String description, Bitmap coverImage) {
        this.description = description;
        this.coverImage = coverImage;
    }

    public static final class Builder {
        private String description;
        private Bitmap coverImage;

        public Builder fromMetadata(SnapshotMetadata metadata) {
            description = metadata.description;
            coverImage = metadata.coverImage;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setCoverImage(Bitmap coverImage) {
            this.coverImage = coverImage;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description, coverImage);
        }
    }
}
