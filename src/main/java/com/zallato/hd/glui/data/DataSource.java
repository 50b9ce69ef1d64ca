/*
 * Reports how many items a view has to show.
 */
package com.zallato.hd.glui.data;

/** The items a view shows. */
public interface DataSource {
    int size();
}
