package com.telvolia.nfc;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The picture as the e-paper panel takes it: scaled to width x height, row by row, eight pixels a
 * byte with the leftmost pixel in the most significant bit, a set bit for black (luminance under
 * 128). One bit per pixel is the only depth the panels use.
 */
public class EinkImage {
    private final byte[] data;

    public EinkImage(int width, int height, int bitsPerPixel, Bitmap bitmap) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        int rowBytes = (width * bitsPerPixel + 7) / 8;
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int luminance = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
                if (luminance < 128) data[y * rowBytes + x / 8] |= (byte) (0x80 >>> (x % 8));
            }
        }
    }

    public byte[] getData() {
        return data;
    }
}
