/*
 * Serializable unbind notice naming the user and device involved. Its nested User and Device
 * classes are separate types from the identically shaped ones in the bind notice.
 */
package com.zallato.hd.remote.service.message;

import java.io.Serializable;

public class UnbindMessage implements Serializable {
    public User user;
    public Device device;

    public static class User implements Serializable {
        public String username;
        public String display_name;
        public String avatar;
    }

    public static class Device implements Serializable {
        public String sn;
        public String imei;
    }
}
