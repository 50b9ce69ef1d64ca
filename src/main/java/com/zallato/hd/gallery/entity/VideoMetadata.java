/*
 * Stores video metadata as an ActiveAndroid table row keyed by the unique mid column, and merges
 * incoming metadata into the stored row. saveAll looks up the row by mid and either hands off to
 * update or saves this object as a new row. Both paths copy the first entry of the snapshot array
 * into the three snapshot columns, because the array itself is not a column.
 */
package com.zallato.hd.gallery.entity;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "video_meta_data")
public class VideoMetadata extends Model implements Serializable {
    @Column(name = "src")
    public String src;
    @Column(name = "snapshot_url")
    public String snapshotUrl;
    @Column(name = "snapshot_width")
    public int snapshotWidth;
    @Column(name = "snapshot_height")
    public int snapshotHeight;
    @Column(name = "duration")
    public float duration;
    /**
     * Unique id kept in column mid, separate from the row id that Model's getId returns; the
     * lookup in saveAll and equals both use this one.
     */
    @Column(name = "mid", unique = true)
    public int id;
    @Column(name = "local_path")
    public String localPath;
    @Column(name = "snapshot_path")
    public String snapshotPath;

    /**
     * Not annotated as a column, so it is not stored; only its first element reaches the database,
     * through saveAll or update.
     */
    public VideoSnapshot[] snapshot;

    /**
     * Updates and returns the stored row with the same id, or saves this one and returns null.
     */
    public VideoMetadata saveAll() {
        VideoMetadata localMeta = new Select().from(VideoMetadata.class).where("mid = ?", id).executeSingle();
        if (localMeta != null) {
            this.update(localMeta);
            return localMeta;
        } else {
            // Only a non-empty array sets the snapshot columns; otherwise this object's own
            // snapshot values are saved as they are.
            if (snapshot != null && snapshot.length > 0) {
                snapshotUrl = snapshot[0].src;
                snapshotWidth = snapshot[0].width;
                snapshotHeight = snapshot[0].height;
            }
            save();
        }
        return null;
    }

    public void update(VideoMetadata metadata) {
        if (metadata != null) {
            metadata.id = this.id;
            metadata.src = this.src;
            metadata.duration = this.duration;
            // The paths are copied only as a pair, so one empty value never overwrites a stored
            // local file path and its snapshot path.
            if (!TextUtils.isEmpty(localPath) && !TextUtils.isEmpty(snapshotPath)) {
                metadata.localPath = localPath;
                metadata.snapshotPath = snapshotPath;
            }

            // Same rule as in saveAll: the stored snapshot columns change only when a first
            // snapshot exists.
            if (snapshot != null && snapshot.length > 0) {
                metadata.snapshotUrl = snapshot[0].src;
                metadata.snapshotWidth = snapshot[0].width;
                metadata.snapshotHeight = snapshot[0].height;
            }
            metadata.save();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the mid value; a null argument reaches the catch and gives false.
        VideoMetadata other = (VideoMetadata) obj;
        try {
            return this.id == other.id;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "VideoMetadata{" +
                "id=" + getId() +
                ", id=" + id +
                '}';
    }
}
