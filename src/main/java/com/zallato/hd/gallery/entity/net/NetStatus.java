/*
 * The status code and message that every server response carries; each response class extends it
 * and adds its own data field.
 */
package com.zallato.hd.gallery.entity.net;

/** The status the server answers with: its code and message. */
public class NetStatus {
    public int status_code;
    public String message;

    /**
     * Leaves the code at zero and the message null until the fields are filled in.
     */
    public NetStatus() {
    }

    public NetStatus(int status_code, String message) {
        this.status_code = status_code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "NetStatus{status_code=" + status_code + ", message='" + message + "'}";
    }
}
