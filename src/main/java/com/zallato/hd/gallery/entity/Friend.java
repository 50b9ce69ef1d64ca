/*
 * Stores a contact in the friend table, with role and voip kept as foreign-key rows. A Friend can
 * be built from an Author; this copies the Author's resolved display name and flags but not its
 * remark, email, mobile or qq_user. saveAll upserts by the unique user_name: a stored row is
 * refreshed through update; otherwise role and voip are saved first so their ids exist, and then
 * this row is inserted. Equality uses username.
 */
package com.zallato.hd.gallery.entity;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * 好友
 */
@Table(name = "friend")
public class Friend extends Model {

    @Column(name = "user_name", unique = true)
    public String username;//用户名
    @Column(name = "display_name")
    private String display_name;//显示名称
    @Column(name = "avatar")
    public String avatar;//头像网址
    @Column(name = "avatar_path")
    public String avatarPath;//头像路径信息
    @Column(name = "is_device")
    public boolean is_device;//是否已经使用挂件
    @Column(name = "is_binding")
    public boolean is_binding;//是否已经绑定挂件
    @Column(name = "remark")
    private String remark;//备注名称
    @Column(name = "email")
    private String email;//邮箱地址
    @Column(name = "mobile")
    private String mobile;//手机号
    @Column(name = "role")
    public Role role;//角色
    @Column(name = "voip")
    public Voip voip;//网络电话

    //以下自增数据
    @Column(name = "changed")
    public boolean changed = true;//数据在本地是否发生过变化

    public Friend() {
        super();
    }

    /**
     * display_name receives copy.getDisplayName(), so an Author's remark, mobile or email can end
     * up as the friend's display name; copy must not be null.
     */
    public Friend(Author copy) {
        super();
        this.username = copy.username;
        this.display_name = copy.getDisplayName();
        this.avatar = copy.avatar;
        this.avatarPath = copy.avatarPath;
        this.is_device = copy.is_device;
        this.is_binding = copy.is_binding;
        this.role = copy.role;
        this.voip = copy.voip;
        this.changed = copy.changed;
    }

    public void saveSubTables() {
        if (role != null) {
            role.save();
        }
        if (voip != null) {
            voip.save();
        }
    }

    /**
     * Returns the stored row after refreshing it, or null when this object was inserted as a new
     * row.
     */
    public Friend saveAll() {
        Friend current = new Select()
                .from(Friend.class)
                .where("user_name = ?", username)
                .executeSingle();
        if (current != null) {
            // 已存在直接更新
            update(current);
            return current;
        } else {
            // 先插入子表数据
            saveSubTables();
            this.save();
        }
        return null;
    }

    /**
     * Copies every profile field of this object, including remark, mobile and email, onto the
     * stored row. That row is saved last, so any newly attached role already has an id.
     */
    public void update(Friend friend) {
        if (friend != null) {
            friend.username = this.username;
            friend.setDisplayName(this.getDisplayName());
            friend.avatar = this.avatar;
            friend.is_device = this.is_device;
            friend.is_binding = this.is_binding;
            friend.remark = this.remark;
            friend.mobile = this.mobile;
            friend.email = this.email;
            // An existing role row takes this object's values; a missing one is attached and saved
            // before friend.save(). voip is not reassigned, so friend.voip keeps its old reference.
            if (role != null) {
                if (friend.role != null) {
                    this.role.update(friend.role);
                } else {
                    friend.role = this.role;
                    friend.role.save();
                }
            }
            if (voip != null) {
                this.voip.update(friend.voip);
            }
            friend.changed = this.changed;
            friend.save();
        }
    }

    /**
     * Uses the same fallback as Author, extended with username and then a fixed placeholder, so
     * the result is never null or empty. Example: with remark, display_name and mobile empty and
     * email set, the email is returned.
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
        } else if (!TextUtils.isEmpty(username)) {
            return username;
        } else {
            return "未命名";
        }
    }

    public void setDisplayName(String displayName) {
        this.display_name = displayName;
    }

    /**
     * A non-Friend argument, or an argument whose username is null, makes the cast or the
     * comparison throw; the exception is caught and reported as not equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        try {
            Friend friend = (Friend) o;
            equal = friend.username.equals(this.username);
        } catch (Exception e) {
        }
        return equal;
    }

    @Override
    public String toString() {
        return "Friend{" +
                "username='" + username + '\'' +
                ", display_name='" + display_name + '\'' +
                ", is_device=" + is_device +
                ", is_binding=" + is_binding +
                ", remark='" + remark + '\'' +
                ", avatar='" + avatar + '\'' +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", role=" + role +
                ", voip=" + voip +
                ", changed=" + changed +
                '}';
    }
}
