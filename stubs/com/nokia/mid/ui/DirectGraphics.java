/*
 * Only fillPolygon is imitated, as a final class; in Nokia UI, DirectGraphics is an interface
 * obtained through DirectUtils.getDirectGraphics with further drawing methods.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia UI's DirectGraphics, which no registry serves: fills a polygon in an ARGB colour,
 * alpha included, through an RGB image with alpha (MicroEmulator's drawRGB drops the alpha).
 */
public final class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            left = Math.min(left, xs[xOffset + i]);
            right = Math.max(right, xs[xOffset + i]);
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (inside(xs, xOffset, ys, yOffset, count, left + x, top + y)) {
                    rgb[y * width + x] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    // even-odd rule, sampled at the pixel's centre
    private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int count, int px, int py) {
        boolean in = false;
        double x = px + 0.5, y = py + 0.5;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            double xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
