/*
 * Holds a titled group header together with whether it is currently expanded; both fields are
 * public and mutable.
 */
package com.zallato.hd.gallery.entity;

public class FamilyGroup {
    public String title;
    public boolean isExpanded;

    public FamilyGroup(String title, boolean isExpanded) {
        this.title = title;
        this.isExpanded = isExpanded;
    }

    @Override
    public String toString() {
        return "FamilyGroup{" +
                "title='" + title + '\'' +
                ", isExpanded=" + isExpanded +
                '}';
    }

}
