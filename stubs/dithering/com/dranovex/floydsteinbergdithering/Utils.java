/*
 * Stand-in for the third-party Floyd-Steinberg dithering library, which no package registry
 * serves: a small working replacement with the one call the app makes. Not the library's code.
 */
package com.dranovex.floydsteinbergdithering;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Utils {
    /**
     * Returns a new black-and-white bitmap of the same size: each pixel's grey level is rounded
     * to black or white and the error is spread to its neighbours (7/16 right, 3/16 down-left,
     * 5/16 down, 1/16 down-right).
     */
    public static Bitmap floydSteinbergDithering(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] grey = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            grey[i] = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float value = grey[i] < 128 ? 0 : 255;
                float error = grey[i] - value;
                pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
                if (x + 1 < width) grey[i + 1] += error * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0) grey[i + width - 1] += error * 3 / 16;
                    grey[i + width] += error * 5 / 16;
                    if (x + 1 < width) grey[i + width + 1] += error / 16;
                }
            }
        }

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }
}
