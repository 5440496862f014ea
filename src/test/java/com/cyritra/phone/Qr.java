/*
 * Paints QR symbols into synthetic NV21 frames for the decoder tests. frame gives a light,
 * colourless image. draw maps every pixel centre through a 3 x 3 homogeneous matrix to module
 * coordinates and paints the pixels that fall on the symbol or its quiet zone.
 */
package com.cyritra.phone;

import com.google.zxing.qrcode.encoder.ByteModeQr;

import java.util.Arrays;

/** Test helper: QR symbols drawn into 8-bit NV21 camera frames. */
final class Qr {
    private Qr() {}

    static final int W = 640, H = 480;

    /** A light frame: the Y plane, then the colour planes at grey. */
    static byte[] frame() {
        // A full Y plane then half as many chroma bytes: 640 × 480 × 3 / 2 = 460800.
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, (byte) 128);
        Arrays.fill(f, 0, W * H, (byte) 235);
        return f;
    }

    /** The 3 x 3 map from pixel to module coordinates of a symbol drawn upright at (x, y), mod pixels a module. */
    static double[] upright(double x, double y, double mod) {
        // Example: pixel 92, whose centre is 92.5, with origin 90 and 5-pixel modules maps to
        // module 0.5, so column 0.
        return new double[] {1 / mod, 0, -x / mod, 0, 1 / mod, -y / mod, 0, 0, 1};
    }

    /** Draws text's symbol, and its 4-module quiet zone, where toModule takes each pixel centre. */
    static byte[] draw(byte[] f, String text, int minVersion, double[] toModule) throws Exception {
        boolean[] qr = ByteModeQr.encode(text, minVersion);
        int n = (int) Math.round(Math.sqrt(qr.length));
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double[] p = apply(toModule, x + 0.5, y + 0.5);
                // Dividing by p[2] lets a perspective matrix work too; floor gives sharp module
                // edges.
                int c = (int) Math.floor(p[0] / p[2]), r = (int) Math.floor(p[1] / p[2]);
                if (c >= -4 && r >= -4 && c < n + 4 && r < n + 4) {
                    f[y * W + x] = (byte) (c >= 0 && r >= 0 && c < n && r < n && qr[r * n + c] ? 20 : 235);
                }
            }
        }
        return f;
    }

    static double[] apply(double[] m, double x, double y) {
        return new double[] {m[0] * x + m[1] * y + m[2], m[3] * x + m[4] * y + m[5], m[6] * x + m[7] * y + m[8]};
    }
}
