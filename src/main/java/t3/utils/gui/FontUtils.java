package t3.utils.gui;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.settings.AppSettings;

/**
 * Makes the fonts of the FontKey names, one per display, disposed with it. A font the user chose
 * (the editor font) is kept in the preferences.
 */
public final class FontUtils {

    private static final Map<FontKey, Font> FONTS = new EnumMap<>(FontKey.class);
    private static Display fontDisplay;

    private FontUtils() {
    }

    /** Makes the stored editor font JFace's text font, which the editors use. */
    public static void initialize() {
        JFaceResources.getFontRegistry().put(JFaceResources.TEXT_FONT, new FontData[] {fontData(FontKey.EDITOR_FONT, Display.getCurrent())});
    }

    /** The font for the key: the one stored by save, or the key's default. */
    public static synchronized Font getFont(FontKey key, Display display) {
        if (display != fontDisplay) {
            FONTS.clear();
            fontDisplay = display;
            display.disposeExec(FontUtils::clear);
        }
        return FONTS.computeIfAbsent(key, k -> new Font(display, fontData(k, display)));
    }

    public static synchronized void save(FontKey key, FontData data) {
        AppSettings.getInstance().getPreferences().put(key.name(), data.toString());
        Font old = FONTS.remove(key);
        if (old != null) {
            fontDisplay.disposeExec(old::dispose);
        }
        if (key == FontKey.EDITOR_FONT) {
            JFaceResources.getFontRegistry().put(JFaceResources.TEXT_FONT, new FontData[] {data});
        }
    }

    private static FontData fontData(FontKey key, Display display) {
        String stored = AppSettings.getInstance().getPreferences().get(key.name());
        if (stored != null) {
            try {
                return new FontData(stored);
            } catch (RuntimeException e) {
                Logger.warn(e, "Ignoring the stored font {}", stored);
            }
        }
        FontData base = key == FontKey.EDITOR_FONT ? JFaceResources.getTextFont().getFontData()[0]
                : display.getSystemFont().getFontData()[0];
        return new FontData(base.getName(), Math.max(6, base.getHeight() + key.sizeChange), key.style);
    }

    private static synchronized void clear() {
        FONTS.values().forEach(Font::dispose);
        FONTS.clear();
        fontDisplay = null;
    }
}
