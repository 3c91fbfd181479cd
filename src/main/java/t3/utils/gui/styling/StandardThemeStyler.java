package t3.utils.gui.styling;

import org.eclipse.swt.graphics.ImageData;

/**
 * Shows icons as they are drawn.
 */
public class StandardThemeStyler extends ThemeStyler {

    @Override
    public ImageData style(ImageData data) {
        return data;
    }
}
