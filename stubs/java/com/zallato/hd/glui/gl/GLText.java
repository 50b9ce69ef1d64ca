package com.zallato.hd.glui.gl;

/** Stand-in for the GL framework's text texture (GL does not render here): drawn, it shows nothing. */
public class GLText {
    public static GLText newInstance(String text, int size, int color, boolean bold) {
        return new GLText();
    }

    public void draw(GLCanvas canvas, int x, int y) {
    }
}
