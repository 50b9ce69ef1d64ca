package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "voip")
public class Voip extends Model implements Serializable {

    @Column(name = "voip_pwd")
    public String voippwd;
    @Column(name = "sub_account")
    public String subaccount;
    @Column(name = "voip")
    public String voip;
    @Column(name = "sub_token")
    public String subtoken;

    /**
     * Copies this object's fields onto stored and saves that one. Nothing happens when stored is
     * null or when equals reports them equal, so a matching row is not rewritten.
     */
    public void update(Voip stored) {
        if (stored != null && !stored.equals(this)) {
            stored.voippwd = this.voippwd;
            stored.subaccount = this.subaccount;
            stored.voip = this.voip;
            stored.subtoken = this.subtoken;
            stored.save();
        }
    }

    @Override
    public boolean equals(Object obj) {
        Voip other = (Voip) obj;
        try {
            return other.voip.equals(this.voip);
        } catch (Exception e) {
            // a missing voip value counts as equal
            return true;
        }
    }

    @Override
    public String toString() {
        return "Voip{" +
                "voippwd=" + voippwd +
                ", subaccount=" + subaccount +
                ", voip=" + voip +
                ", subtoken=" + subtoken +
                '}';
    }
}
