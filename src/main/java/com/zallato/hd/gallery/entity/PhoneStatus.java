/*
 * A serializable record of a member's username and whether the phone is online, with a toString
 * showing both.
 */
package com.zallato.hd.gallery.entity;

import java.io.Serializable;

/** A member's phone as the server describes it. */
public class PhoneStatus implements Serializable {
    public String username;
    public boolean online;

    @Override
    public String toString() {
        return "PhoneStatus{username='" + username + "', online=" + online + "}";
    }
}
