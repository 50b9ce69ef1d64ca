/*
 * Looks up a boolean system property through android.os.SystemProperties, falling back to a
 * default.
 */
package com.zenlevan.pad.remote.service;

import android.content.Context;
import android.os.SystemProperties;

/** Reads the system properties. */
public class SystemPropertiesProxy {
    public static boolean getBoolean(Context context, String key, boolean def) {
        // Gives def when the key isn't set.
        return SystemProperties.getBoolean(key, def);
    }
}
