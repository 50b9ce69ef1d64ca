/*
 * Serializable network timing record naming the network and a slug, with track and download times
 * as longs and a list of per-item MediaAnalytics records. toString prints all of these, including
 * the list.
 */
package com.zallato.hd.gallery.entity.analytics;

import java.io.Serializable;
import java.util.List;

public class NetAnalytics implements Serializable {
    public String network;
    public String slug;
    public long track_time;
    public long download_time;
    public List<MediaAnalytics> media;

    @Override
    public String toString() {
        return "NetAnalytics{" +
                "network='" + network + '\'' +
                ", slug='" + slug + '\'' +
                ", track_time=" + track_time +
                ", download_time=" + download_time +
                ", media=" + media.toString() +
                '}';
    }
}
