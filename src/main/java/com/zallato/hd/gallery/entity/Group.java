/*
 * Stores a category in the groups table, optionally linked to a NetPushMoment row whose deletion
 * cascades to it. Two Groups are equal only when slug, name and count all match.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Column.ForeignKeyAction;
import com.activeandroid.annotation.Table;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

import java.io.Serializable;

@Table(name = "groups")
public class Group extends Model implements Serializable {

    @Column(name = "slug")
    public String slug;
    @Column(name = "name")
    public String name;
    @Column(name = "count")
    public int count;

    @Column(name = "net_push_moment", onDelete = ForeignKeyAction.CASCADE)
    public NetPushMoment mNetPushMoment;

    public Group(String slug, String name, int count) {
        this.slug = slug;
        this.name = name;
        this.count = count;
    }

    /**
     * ActiveAndroid needs a no-argument constructor to build objects when it loads rows.
     */
    public Group(){}

    public void update(Group group) {
        if (group == null) {
            return;
        }
    }

    /**
     * A non-Group argument, or a null slug or name on this object, makes the comparison throw; the
     * exception is caught and reported as not equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        try {
            Group other = (Group) o;
            if (this.slug.equals(other.slug) && this.name.equals(other.name) && this.count == other.count) {
                equal = true;
            } else {
                equal = false;
            }
        } catch (Exception e) {

        }
        return equal;
    }

    @Override
    public String toString() {
        return "Group{" +
                "slug='" + slug + '\'' +
                ", name='" + name + '\'' +
                ", count=" + count +
                '}';
    }
}
