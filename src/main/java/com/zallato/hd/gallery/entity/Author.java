/*
 * Stores a user account in the author table, with role, voip and qq_user held as foreign-key rows
 * that cascade on delete and update. saveAll upserts by the unique user_name: a stored row is
 * refreshed through update; otherwise the child rows are saved first so they have ids to
 * reference, and then this row is inserted. update copies this object's profile fields onto the
 * stored row and, for each non-null child, either merges it into the stored child or attaches it
 * when the stored one is missing. Equality, hashing and ordering all use username.
 */
package com.zallato.hd.gallery.entity;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Column.ForeignKeyAction;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "author")
public class Author extends Model implements Serializable, Comparable {


    @Column(name = "user_name", unique = true)
    public String username;//用户名

    @Column(name = "display_name")
    private String display_name;//显示名称

    @Column(name = "role", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    public Role role;//角色

    @Column(name = "voip", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    public Voip voip;//网络电话

    @Column(name = "remark")
    private String remark;//备注名称

    @Column(name = "avatar")
    public String avatar;//头像网址

    @Column(name = "avatar_path")
    public String avatarPath;//头像路径信息

    @Column(name = "is_device")
    public boolean is_device;//是否已经使用挂件

    @Column(name = "is_binding")
    public boolean is_binding;//是否已经绑定挂件

    @Column(name = "email")
    private String email;//邮箱地址

    @Column(name = "mobile")
    private String mobile;//手机号

    @Column(name = "qq_user", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    public QQUser qq_user;//QQ信息

    //以下自增数据
    @Column(name = "changed")
    public boolean changed = true;//数据在本地是否发生过变化

    public void saveSubTables() {
        if (role != null) {
            role.save();
        }
        if (voip != null) {
            voip.save();
        }
        if (qq_user != null) {
            qq_user.save();
        }
    }

    /**
     * Returns the stored row after refreshing it, or null when this object was inserted as a new
     * row.
     */
    public Author saveAll() {
        Author author = new Select()
                .from(Author.class)
                .where("user_name = ?", username)
                .executeSingle();
        if (author != null) {
            update(author);
            return author;
        } else {
            // 先插入子表数据
            saveSubTables();
            this.save();
        }
        return null;
    }

    /**
     * When the passed row's username differs from this one, the row with this username is looked
     * up instead; if none exists, the passed row is run through its own saveAll and null is
     * returned. A child left null on this object keeps the stored child untouched.
     */
    public Author update(Author author) {
        if (author != null) {
            Author original = author;
            if (!username.equals(author.username)) {
                // 用户名不一致时按本对象的用户名查找
                author = new Select()
                        .from(Author.class)
                        .where("user_name = ?", this.username)
                        .executeSingle();
                if (author == null) {
                    original.saveAll();
                    return null;
                }
            }
            // Goes through getDisplayName, so the stored display_name receives the first non-empty
            // of remark, display_name, mobile or email rather than the raw field.
            author.setDisplayName(getDisplayName());
            author.avatar = this.avatar;
            author.is_device = this.is_device;
            author.is_binding = this.is_binding;
            author.remark = this.remark;
            author.mobile = this.mobile;
            author.email = this.email;

            // A newly attached child is saved before author.save() so it has a row id for the
            // foreign key column.
            if (role != null) {
                if (author.role != null) {
                    this.role.update(author.role);
                } else {
                    author.role = this.role;
                    author.role.save();
                }
            }
            if (voip != null) {
                if (author.voip != null) {
                    this.voip.update(author.voip);
                } else {
                    author.voip = this.voip;
                    author.voip.save();
                }
            }
            if (qq_user != null) {
                if (author.qq_user != null) {
                    this.qq_user.update(author.qq_user);
                } else {
                    author.qq_user = this.qq_user;
                    author.qq_user.save();
                }
            }
            author.changed = this.changed;
            author.save();
        }

        return author;
    }

    /**
     * Falls back in the order remark, display_name, mobile, email; if all are empty it returns
     * display_name as it is, which may be null or empty. Example: with remark and display_name
     * empty and mobile set, the mobile number is returned.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(remark)) {
            return remark;
        } else if (!TextUtils.isEmpty(display_name)) {
            return display_name;
        } else if (!TextUtils.isEmpty(mobile)) {
            return mobile;
        } else if (!TextUtils.isEmpty(email)) {
            return email;
        } else {
            return display_name;
        }
    }

    public void setDisplayName(String displayName) {
        this.display_name = displayName;
    }

    /**
     * A non-Author argument, or an argument whose username is null, makes the cast or the
     * comparison throw; the exception is caught and reported as not equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        try {
            Author other = (Author) o;
            equal = other.username.equals(this.username);
        } catch (Exception e) {
        }
        return equal;
    }

    /**
     * A null username hashes to 0.
     */
    @Override
    public int hashCode() {
        return username == null ? 0 : username.hashCode();
    }

    @Override
    public String toString() {
        return "Author{" +
                "id=" + getId() +
                ", username='" + username + '\'' +
                ", display_name='" + display_name + '\'' +
                ", qq_user='" + qq_user + '\'' +
                '}';
    }

    @Override
    public int compareTo(Object another) {
        Author other = (Author) another;
        // Orders by username, so equal usernames give 0, as equals does.
        return username.compareTo(other.username);
    }
}
