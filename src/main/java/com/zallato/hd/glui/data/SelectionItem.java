/*
 * Couples a selection path with a data object. Equality and hashing use only the path, so items
 * with the same path match in sets and maps whatever data they carry.
 */
package com.zallato.hd.glui.data;

/**
 * An item of a page, named by its path (its set's path and its id): a MediaItem for a media, a
 * MediaDataSource for an album. Items with one path are one item.
 */
public class SelectionItem {
    private final String path;
    private final Object data;

    public SelectionItem(String path, Object data) {
        this.path = path;
        this.data = data;
    }

    /**
     * For lookups by path; the item's data is null.
     */
    public static SelectionItem fromPath(String path) {
        return new SelectionItem(path, null);
    }

    public Object getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectionItem && path.equals(((SelectionItem) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
