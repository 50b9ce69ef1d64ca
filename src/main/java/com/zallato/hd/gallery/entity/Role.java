/*
 * Persists a role with a name, a type code from the TYPE_ constants and an ownership flag. update
 * copies this role's three values onto a stored role and saves it only when they differ.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "role")
public class Role extends Model implements Serializable {

    public static final int TYPE_MASTER = 100;
    public static final int TYPE_MANAGER = 101;
    public static final int TYPE_MEMBER = 109;
    public static final int TYPE_SUPER_MANAGER = 200;

    public static final int FLAG_OWN = 0;
    public static final int FLAG_OWNED = 1;

    @Column(name = "name")
    public String name;

    @Column(name = "type")
    public int type;

    @Column(name = "flag")
    public int flag;

    public Role(int type, String name, int flag) {
        this.type = type;
        this.name = name;
        this.flag = flag;
    }

    /**
     * No-arg constructor that lets ActiveAndroid build instances when it loads rows.
     */
    public Role() {

    }

    public void update(Role role) {
        if (role != null
                && !role.equals(this)) {
            role.name = name;
            role.type = type;
            role.flag = flag;
            role.save();
        }
    }

    /**
     * Equal when name, type and flag all match. A null name here or a non-Role argument raises an
     * exception that is caught and returns false, so update then saves.
     */
    @Override
    public boolean equals(Object o) {
        try {
            Role role = (Role) o;
            return name.equals(role.name)
                    && type == role.type
                    && flag == role.flag;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Role{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", flag=" + flag +
                '}';
    }
}
