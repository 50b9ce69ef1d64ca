/*
 * Clamps a float into [min, max], e.g. clamp(5, 0, 3) gives 3.
 */
package com.zallato.hd.glui.util;

public final class Utils {
    private Utils() {
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
