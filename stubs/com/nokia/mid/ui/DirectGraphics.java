/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry
 * serves. It holds only the members that the game calls; DirectGraphicsImpl does the drawing.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** 16-bit pixels, 4 bits each of red, green and blue. */
    int TYPE_USHORT_444_RGB = 444;

    /** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws width x height pixels read from pixels[offset + row * scanlength + column] at (x, y).
     * Only manipulation 0 is drawn as it is.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);

    /** Fills the polygon with an ARGB colour, blended by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
