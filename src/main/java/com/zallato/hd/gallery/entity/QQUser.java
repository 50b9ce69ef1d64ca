/*
 * Persists a profile with tiny id, number, nickname, avatar and gender as an ActiveAndroid row.
 * update copies this object's values onto a stored row and saves it only when the two differ field
 * by field, so an identical profile causes no write.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "qq_user")
public class QQUser extends Model implements Serializable {
    @Column(name = "tiny_id")
    public String tiny_id;
    @Column(name = "qq")
    public String qq;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "avatar")
    public String avatar;
    @Column(name = "gender")
    public String gender;

    public QQUser(String tiny_id, String qq, String nickname, String avatar, String gender) {
        this.tiny_id = tiny_id;
        this.qq = qq;
        this.nickname = nickname;
        this.avatar = avatar;
        this.gender = gender;
    }

    /**
     * No-arg constructor that lets ActiveAndroid build instances when it loads rows.
     */
    public QQUser() {

    }

    public void update(QQUser qqUser) {
        if (qqUser != null
                && !qqUser.equals(this)) {
            qqUser.tiny_id = tiny_id;
            qqUser.qq = qq;
            qqUser.nickname = nickname;
            qqUser.avatar = avatar;
            qqUser.gender = gender;
            qqUser.save();
        }
    }

    /**
     * Compares all five fields. If o is null, o is not a QQUser, or any field of this object is
     * null, the exception is caught and the result is false, so update then always saves.
     */
    @Override
    public boolean equals(Object o) {
        try {
            QQUser qqUser = (QQUser) o;
            return tiny_id.equals(qqUser.tiny_id)
                    && qq.equals(qqUser.qq)
                    && nickname.equals(qqUser.nickname)
                    && avatar.equals(qqUser.avatar)
                    && gender.equals(qqUser.gender);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "QQUser{" +
                "tiny_id='" + tiny_id + '\'' +
                ", qq='" + qq + '\'' +
                ", nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", gender='" + gender + '\'' +
                '}';
    }
}
