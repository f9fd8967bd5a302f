/*
 * Color helpers: fill blends a status color into a background, and ink picks black or white text
 * from that fill's luminance.
 */
package ru.albeno.mtrade;

/** Смешивание цвета статуса с фоном и выбор цвета текста. */
public final class EviStatusPalette {
    /** Доля цвета статуса: 28% для светлых, 56% для остальных. */
    public static int fill(int status, int background) {
        // A fully transparent status keeps the background. Example: yellow 0xFFFFFF00 sums to 510,
        // above 420, so the accent is 28%; over black, red becomes 255*28/100 = 71.
        if (status >>> 24 == 0) return background;
        int r = (status >> 16) & 0xff, g = (status >> 8) & 0xff, b = status & 0xff;
        int brightness = r + g + b;
        int accent = brightness > 420 ? 28 : 56;
        int base = 100 - accent;
        int nr = (r * accent + ((background >> 16) & 0xff) * base) / 100;
        int ng = (g * accent + ((background >> 8) & 0xff) * base) / 100;
        int nb = (b * accent + (background & 0xff) * base) / 100;
        // Background alpha is ignored and the result is always opaque.
        return 0xff000000 | (nr << 16) | (ng << 8) | nb;
    }

    private static double linearize(int channel) {
        double value = channel / 255.0;
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    /**
     * Relative luminance of linearized sRGB channels, from 0 for black to 1 for white; alpha is
     * ignored.
     */
    public static double luminance(int color) {
        return 0.2126 * linearize((color >> 16) & 0xff)
                + 0.7152 * linearize((color >> 8) & 0xff)
                + 0.0722 * linearize(color & 0xff);
    }

    /** Чёрный текст на светлом фоне, белый на тёмном. */
    public static int ink(int fill) {
        return luminance(fill) > 0.179 ? 0xFF000000 : 0xFFFFFFFF;
    }
}
