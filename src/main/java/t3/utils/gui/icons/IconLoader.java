/*
 * Caches one SWT Image per resource path for a single Display. Each image is made from the
 * class-path PNG after the current ThemeStyler has transformed its ImageData, or from the styler's
 * placeholder when the resource is missing or unreadable. Changing the styler moves cached images
 * to a retired list, so images still in use are not disposed. Cached and retired images are
 * disposed together when the display changes or is disposed. The static entry points all lead into
 * the synchronized image method.
 */
package t3.utils.gui.icons;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.gui.styling.StandardThemeStyler;
import t3.utils.gui.styling.ThemeStyler;
import t3.utils.gui.theming.Theme2;

/**
 * Loads icons from the class path, styled for the theme, and keeps them until the display is
 * disposed. Missing art becomes a blank image of the size named in the path ("24x24"), else 16x16.
 */
public final class IconLoader {

    public static final IconLoader INSTANCE = new IconLoader();
    /**
     * Matches the first WIDTHxHEIGHT pair in a path. For example, a path containing "24x24" yields
     * a 24 by 24 placeholder.
     */
    private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");

    private final Map<String, Image> cache = new HashMap<>();
    private final List<Image> retired = new ArrayList<>();
    private ThemeStyler styler = new StandardThemeStyler();
    /**
     * The display the cached images were created on. A request from a different display empties
     * both lists first.
     */
    private Display display;

    private IconLoader() {
    }

    /** Styles the icons loaded from now on; images already handed out stay valid. */
    public synchronized void applyStyler(ThemeStyler styler) {
        this.styler = styler;
        retired.addAll(cache.values());
        cache.clear();
    }

    public static Image load(IconName name) {
        return loadImage(getPath(name));
    }

    public static String getPath(IconName name) {
        return Theme2.INSTANCE.getIconFolder() + name.name() + ".png";
    }

    public static Image loadImage(String path) {
        // Display.getCurrent() is null off a UI thread, so such callers fall back to the default
        // display.
        return INSTANCE.image(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault(), path);
    }

    /** Loads every icon ahead of use, on the display's thread. */
    public static void preload() {
        // syncExec blocks the caller until every icon has been loaded on the default display's
        // thread.
        Display.getDefault().syncExec(() -> {
            for (IconName name : IconName.values()) {
                load(name);
            }
        });
    }

    private synchronized Image image(Display current, String path) {
        // Images belong to one device, so moving to another display disposes everything made for
        // the old one before loading again.
        if (current != display) {
            dispose();
            display = current;
            current.disposeExec(() -> {
                // If a later display has already replaced this one, the old display's dispose hook
                // must leave the newer cache alone.
                if (display == current) {
                    dispose();
                }
            });
        }
        // read() runs only on a cache miss, so each path is decoded and styled once per styler.
        return cache.computeIfAbsent(path, p -> new Image(current, read(p)));
    }

    private ImageData read(String path) {
        // Class loader resource names take no leading slash, so one is stripped.
        try (InputStream in = IconLoader.class.getClassLoader().getResourceAsStream(path.replaceFirst("^/", ""))) {
            if (in != null) {
                // A null stream for a missing resource falls through to the placeholder without
                // logging. A read or decode error is logged first and then also falls through.
                return styler.style(new ImageData(in));
            }
        } catch (IOException | SWTException e) {
            Logger.warn(e, "Cannot read the icon {}", path);
        }
        Matcher size = SIZE.matcher(path);
        return size.find() ? styler.placeholder(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)))
                : styler.placeholder(16, 16);
    }

    /**
     * image() calls this while already holding the lock, which works because Java monitors are
     * reentrant.
     */
    private synchronized void dispose() {
        cache.values().forEach(Image::dispose);
        retired.forEach(Image::dispose);
        cache.clear();
        retired.clear();
    }
}
