/*
 * Serializable timing record for one media item: an ident string and a download time as a long,
 * with a readable toString.
 */
package com.zallato.hd.gallery.entity.analytics;

import java.io.Serializable;

public class MediaAnalytics implements Serializable {
    public String ident;
    public long download_time;

    @Override
    public String toString() {
        return "MediaAnalytics{" +
                "ident='" + ident + '\'' +
                ", download_time=" + download_time +
                '}';
    }
}
