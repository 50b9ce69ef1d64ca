/*
 * A single callback with no arguments: listeners learn that something changed, but not what.
 */
package com.zallato.hd.gallery.data;

/** Hears that MediaDataStore's data or layout changed. */
public interface ChangeListener {
    void onChange();
}
