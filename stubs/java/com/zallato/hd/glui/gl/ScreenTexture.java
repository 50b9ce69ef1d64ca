package com.zallato.hd.glui.gl;

/**
 * Stand-in for the GL framework's texture holding a picture of the screen (GL does not render
 * here): drawn, it shows nothing.
 */
public class ScreenTexture {
    public void draw(GLCanvas canvas, int x, int y) {
    }

    public void recycle() {
    }
}
