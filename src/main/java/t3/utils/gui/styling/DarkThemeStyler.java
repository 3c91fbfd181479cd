package t3.utils.gui.styling;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Inverts the dark pixels of true-colour icons (outlines, text) so that they show on a dark background.
 */
public class DarkThemeStyler extends ThemeStyler {

    @Override
    public ImageData style(ImageData data) {
        PaletteData palette = data.palette;
        if (!palette.isDirect) {
            return data;
        }
        for (int x = 0; x < data.width; x++) {
            for (int y = 0; y < data.height; y++) {
                RGB rgb = palette.getRGB(data.getPixel(x, y));
                if (rgb.red * 299 + rgb.green * 587 + rgb.blue * 114 < 96_000) {
                    data.setPixel(x, y, palette.getPixel(new RGB(255 - rgb.red, 255 - rgb.green, 255 - rgb.blue)));
                }
            }
        }
        return data;
    }
}
