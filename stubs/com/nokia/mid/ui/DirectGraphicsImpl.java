/*
 * Part of the stand-in for the Nokia UI API (see DirectGraphics): draws 444 and 4444 pixel data
 * and translucent polygons through a MIDP Graphics. Everything goes through an RGB image drawn
 * with drawImage, which honours the Graphics' translation and clip (drawRGB in MicroEmulator
 * 2.0.4 ignores both).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DirectGraphicsImpl implements DirectGraphics {

    private final Graphics graphics;

    DirectGraphicsImpl(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * The manipulation argument is never read, so a non-zero manipulation is drawn unchanged. The
     * Nokia API flips or rotates the pixels for such a manipulation instead.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = pixels[offset + row * scanlength + column];
                int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (pixel >> 12 & 0xf) * 0x11 : 0xff;
                argb[row * width + column] = alpha << 24 | (pixel >> 8 & 0xf) * 0x110000 | (pixel >> 4 & 0xf) * 0x1100
                        | (pixel & 0xf) * 0x11;
            }
        }
        draw(argb, x, y, width, height);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        // Even-odd scanline fill, sampling each pixel at its centre.
        int[] crossings = new int[nPoints];
        for (int row = 0; row < height; row++) {
            double sampleY = top + row + 0.5;
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                double y1 = yPoints[yOffset + i], y2 = yPoints[yOffset + j];
                if ((y1 <= sampleY) != (y2 <= sampleY)) {
                    double x1 = xPoints[xOffset + i], x2 = xPoints[xOffset + j];
                    int crossing = (int) Math.ceil(x1 + (sampleY - y1) * (x2 - x1) / (y2 - y1) - 0.5) - left;
                    int k = count++;
                    for (; k > 0 && crossings[k - 1] > crossing; k--) {
                        crossings[k] = crossings[k - 1];
                    }
                    crossings[k] = crossing;
                }
            }
            for (int k = 0; k + 1 < count; k += 2) {
                for (int column = Math.max(0, crossings[k]); column < Math.min(width, crossings[k + 1]); column++) {
                    argb[row * width + column] = argbColor;
                }
            }
        }
        draw(argb, left, top, width, height);
    }

    private void draw(int[] argb, int x, int y, int width, int height) {
        Image image = Image.createRGBImage(argb, width, height, true);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
