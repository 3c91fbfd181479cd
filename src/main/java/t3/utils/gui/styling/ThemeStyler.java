package t3.utils.gui.styling;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

/**
 * Adapts icon art to a theme and draws the stand-in for missing art: blank, or with a magenta
 * frame in development mode so that missing icons stand out.
 */
public abstract class ThemeStyler {

    private boolean developmentMode;

    public void enableDevelopmentMode() {
        developmentMode = true;
    }

    /** The icon as the theme shows it. */
    public abstract ImageData style(ImageData data);

    public ImageData placeholder(int width, int height) {
        ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        data.alphaData = new byte[width * height];
        if (developmentMode) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                        data.setPixel(x, y, 0xFF00FF);
                        data.setAlpha(x, y, 255);
                    }
                }
            }
        }
        return data;
    }
}
