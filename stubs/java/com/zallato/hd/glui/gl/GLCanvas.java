package com.zallato.hd.glui.gl;

/**
 * Stand-in for the GL framework's canvas (GL does not render under Robolectric): it takes the
 * calls of the views that draw, and the drawing goes nowhere.
 */
public class GLCanvas {
    public void save() {
    }

    public void save(int saveFlags) {
    }

    public void restore() {
    }

    public void translate(float x, float y) {
        translate(x, y, 0);
    }

    public void translate(float x, float y, float z) {
    }

    public void scale(float sx, float sy, float sz) {
    }

    public void setAlpha(float alpha) {
    }

    public void clearBuffer(int argb) {
    }

    public void fillRect(float x, float y, float width, float height, int color) {
    }
}
