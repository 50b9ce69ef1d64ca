/*
 * Persists a content source with a type, name and icon address, keyed by type. saveAll updates the
 * stored row with the same type and returns it, or inserts this object and returns null. name_id
 * and icon_id have no column, so they are never saved or copied.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "source")
public class Source extends Model implements Serializable {

    @Column(name = "type")
    public int type;
    @Column(name = "name")
    public String name;
    public int name_id;
    @Column(name = "icon_url")
    public String icon_url;
    public int icon_id;

    public Source saveAll() {
        Source source = new Select().from(Source.class).where("type = ?", type).executeSingle();
        if (source != null) {
            update(source);
            return source;
        } else {
            this.save();
            return null;
        }
    }

    /**
     * Expects a non-null row, as saveAll passes. It overwrites name and icon even when they
     * already match.
     */
    public void update(Source source) {
        source.type = type;
        source.name = name;
        source.icon_url = icon_url;
        source.save();
    }

    @Override
    public boolean equals(Object o) {
        Source source = (Source) o;
        try {
            return type == source.type;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Source{" +
                "type=" + type +
                ", name=" + name +
                ", icon_url=" + icon_url +
                '}';
    }
}
