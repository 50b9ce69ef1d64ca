/*
 * Serializable push payload carrying only a URL.
 */
package com.zallato.hd.remote.service.message;

import java.io.Serializable;

public class PopupMessage implements Serializable {
    public String url;
}
