/*
 * Animations that draw themselves onto a GLCanvas and report an integer draw order.
 */
package com.zallato.hd.glui.animation;

import com.zallato.hd.glui.gl.GLCanvas;

public abstract class CanvasAnimation extends Animation {

    public abstract int getDrawOrder();

    public abstract void draw(GLCanvas canvas);
}
