package com.activeandroid.content;

import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

/**
 * Replacement for ActiveAndroid (not served): the content URIs that saves and deletes of a model
 * are notified under, content://&lt;package&gt;/&lt;table&gt;[/&lt;id&gt;].
 */
public class ContentProvider {

    public static Uri createUri(Class<? extends Model> type, Long id) {
        Uri.Builder builder = new Uri.Builder().scheme("content")
                .authority(ActiveAndroid.getContext().getPackageName())
                .appendPath(Model.tableName(type));
        if (id != null) {
            builder.appendPath(id.toString());
        }
        return builder.build();
    }
}
