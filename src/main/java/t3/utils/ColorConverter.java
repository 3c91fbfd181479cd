package t3.utils;

import org.eclipse.swt.graphics.RGB;

/**
 * Converts colours between SWT RGB values and 0xRRGGBB integers.
 */
public final class ColorConverter {

    private ColorConverter() {
    }

    public static int rgbToInt(int red, int green, int blue) {
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static RGB toRgb(int color) {
        return new RGB(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
    }
}
