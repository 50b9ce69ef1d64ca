/*
 * Persists audio metadata in the audio_meta_data table through ActiveAndroid, keyed for upsert by
 * the unique mid column rather than by the row id. saveAll looks up a row with the same mid and
 * either copies this object's fields onto it through update or inserts this object, and equality
 * and hashing follow the same mid value.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "audio_meta_data")
public class AudioMetaData extends Model implements Serializable {
    @Column(name = "src")
    public String src;
    @Column(name = "local_path")
    public String localPath;
    @Column(name = "mid", unique = true)
    public int id;
    @Column(name = "duration")
    public float duration;

    /**
     * Returns the already stored row after overwriting it with this object's values, or null when
     * this object was inserted as a new row.
     */
    public AudioMetaData saveAll() {
        AudioMetaData audioMetaData = new Select()
                .from(AudioMetaData.class)
                .where("mid = ?", id)
                .executeSingle();
        if (audioMetaData != null) {
            update(audioMetaData);
            return audioMetaData;
        } else {
            this.save();
        }
        return null;
    }

    public void update(AudioMetaData audioMetaData) {
        if (audioMetaData != null) {
            audioMetaData.id = id;
            audioMetaData.src = src;
            audioMetaData.localPath = localPath;
            audioMetaData.duration = duration;
            audioMetaData.save();
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        AudioMetaData other = (AudioMetaData) o;
        try {
            //比较的依据定为id
            if (id == other.id) {
                equal = true;
            }
        } catch (Exception e) {
        }

        return equal;
    }

    /**
     * The hash is the mid value itself, so objects that equals matches by mid hash alike.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "AudioMetaData{" +
                "id=" + getId() +
                ", id=" + id +
                '}';
    }
}
