/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
 * It holds only the members that the game calls, built on plain MIDP images and graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A mutable image of the given size filled with one colour. MIDP mutable images are opaque,
     * so only the colour's RGB part is kept.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Nokia keeps this alpha, but the fill here is always opaque.
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphicsImpl(g);
    }
}
