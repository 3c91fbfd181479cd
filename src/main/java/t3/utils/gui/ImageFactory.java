/*
 * Returns a rectangle filled with one colour, shared through a cache keyed by the colour's RGB
 * value and the size. Entries are made on the current display, and one hook on that display
 * disposes every cached image.
 */
package t3.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Makes solid colour images (menu swatches, tab colour strips), cached until the display is disposed.
 */
public final class ImageFactory {

    private static final Map<String, Image> CACHE = new HashMap<>();

    private ImageFactory() {
    }

    public static Image colorSwatch(Color color, int width, int height) {
        Display display = Display.getCurrent();
        String key = color.getRGB() + "/" + width + "x" + height;
        Image image = CACHE.get(key);
        if (image == null || image.isDisposed()) {
            // The disposal hook is registered only when the cache is empty, so it is added once,
            // not once per image.
            if (CACHE.isEmpty()) {
                display.disposeExec(() -> {
                    CACHE.values().forEach(Image::dispose);
                    CACHE.clear();
                });
            }
            // Sizes of zero or less become one pixel, since an image needs positive dimensions.
            image = new Image(display, Math.max(1, width), Math.max(1, height));
            GC gc = new GC(image);
            gc.setBackground(color);
            gc.fillRectangle(0, 0, width, height);
            gc.dispose();
            CACHE.put(key, image);
        }
        return image;
    }
}
