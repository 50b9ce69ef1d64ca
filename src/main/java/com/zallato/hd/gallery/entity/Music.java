/*
 * A music entry in business_music with a server url id, its url, a display name and a local path.
 * Two instances are equal when their url strings match.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "business_music")
public class Music extends Model {

    @Column(name = "url_id")
    public int url_id;

    @Column(name = "url")
    public String url;

    @Column(name = "name")
    public String name;

    @Column(name = "path")
    public String path;

    @Override
    public boolean equals(Object o) {
        // Null gives false; other fields are not compared, and a non-Music argument makes the cast
        // throw.
        if (o == null) {
            return false;
        } else {
            Music other = (Music) o;
            return this.url.equals(other.url);
        }
    }

    @Override
    public String toString() {
        return "Music{" +
                "url='" + url + '\'' +
                ", url_id='" + url_id + '\'' +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                '}';
    }

}
