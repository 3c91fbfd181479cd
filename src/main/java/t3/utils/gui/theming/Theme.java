/*
 * Holds two fixed colour tables, light and dark, keyed by name, and looks colours up in whichever
 * one the current Theme2 selects. Under the operating system styling, the plain lookup reads the
 * light table, while the overloads with a fallback return the fallback instead.
 */
package t3.utils.gui.theming;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.ColorUtils;

/**
 * The named colours of the themes ("text", "primary-background", "smooth-border" ...).
 */
public final class Theme {

    private static final Map<String, RGB> LIGHT = palette(
            "text", 30, 30, 30, "text-alternate", 66, 66, 66, "links", 68, 128, 234,
            "primary-background", 255, 255, 255, "alternate-background", 214, 226, 248,
            "quickstart-background", 255, 255, 255, "sidebar-background", 242, 242, 242,
            "smooth-border", 203, 202, 203, "highlight-background", 204, 228, 247,
            "tab-non-selection-hover-background", 247, 247, 247,
            "editor.inactive-text", 128, 128, 128, "editor.bracket-highlight", 0x99, 0xCC, 0xFF,
            "editor.unmatched-bracket-highlight", 0xFF, 0xDC, 0xDC,
            "registration-bullet-selected", 52, 88, 121, "registration-bullet-not-selected", 188, 188, 188,
            "registration-content-background", 255, 255, 255);

    private static final Map<String, RGB> DARK = palette(
            "text", 220, 220, 220, "text-alternate", 170, 170, 170, "links", 88, 157, 246,
            "primary-background", 43, 43, 43, "alternate-background", 60, 63, 65,
            "quickstart-background", 43, 43, 43, "sidebar-background", 50, 50, 50,
            "smooth-border", 80, 80, 80, "highlight-background", 55, 80, 110,
            "tab-non-selection-hover-background", 55, 55, 55,
            "editor.inactive-text", 128, 128, 128, "editor.bracket-highlight", 70, 90, 120,
            "editor.unmatched-bracket-highlight", 120, 60, 60,
            "registration-bullet-selected", 88, 157, 246, "registration-bullet-not-selected", 100, 100, 100,
            "registration-content-background", 50, 50, 50);

    private Theme() {
    }

    /**
     * Reads the arguments in groups of four, a name and three 0..255 components, so "text", 30,
     * 30, 30 maps "text" to RGB(30, 30, 30). A count not divisible by four would index past the
     * end, and a repeated name keeps its last colour.
     */
    private static Map<String, RGB> palette(Object... entries) {
        Map<String, RGB> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 4) {
            map.put((String) entries[i], new RGB((int) entries[i + 1], (int) entries[i + 2], (int) entries[i + 3]));
        }
        return map;
    }

    /** The colour of the theme in use; the operating system styling uses the light colours. */
    public static Color getColor(String key) {
        // Both DEFAULT and LIGHT read the light table, and an unknown key gives null.
        RGB rgb = (Theme2.INSTANCE.isDark() ? DARK : LIGHT).get(key);
        return rgb == null ? null : ColorUtils.getColor(rgb);
    }

    /** The custom theme's colour, or the given one under the operating system styling. */
    public static Color getColor(String key, Color defaultColor) {
        // An unknown key under a custom theme also falls back to the given colour.
        Color color = Theme2.INSTANCE.isCustom() ? getColor(key) : null;
        return color == null ? defaultColor : color;
    }

    public static Color getColor(String key, RGB defaultColor) {
        // The fallback RGB is turned into a Color before the custom-theme check, so it is
        // converted even when it goes unused.
        return getColor(key, ColorUtils.getColor(defaultColor));
    }
}
