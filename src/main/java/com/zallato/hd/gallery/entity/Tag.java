/*
 * Persists a tag keyed by name, not by mid. saveAll finds the row with the same name, overwrites
 * its mid and saves it, or inserts this tag and returns null. type and cover have no column, so
 * they live only in memory.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "tag")
public class Tag extends Model implements Serializable {

    @Column(name = "mid")
    public int id;
    @Column(name = "name")
    public String name;

    public TagType type; // 标签类型
    public MediaInfo cover; // 封面

    public Tag saveAll() {
        Tag tag = new Select().from(Tag.class).where("name = ?", name).executeSingle();
        if (tag != null) {
            update(tag);
            return tag;
        } else {
            this.save();
            return null;
        }
    }

    public void update(Tag tag) {
        tag.id = id;
        tag.name = name;
        tag.save();
    }

    @Override
    public boolean equals(Object o) {
        // Two tags are equal only when this name is non-null and equals the other's name.
        return o instanceof Tag && name != null && name.equals(((Tag) o).name);
    }

    @Override
    public String toString() {
        return "Tag{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }

    public enum TagType {
        TAG_TYPE_MONTH,
        TAG_TYPE_CUSTOM,
        TAG_TYPE_NEW
    }
}
