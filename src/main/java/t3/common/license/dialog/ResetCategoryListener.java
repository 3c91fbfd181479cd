package t3.common.license.dialog;

import org.eclipse.swt.graphics.Image;

/**
 * A feature shown in an edition overview: its icon and caption.
 */
class ResetCategoryListener {

    private final Image icon;
    private final String text;

    ResetCategoryListener(Image icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    Image getIcon() {
        return icon;
    }

    String getText() {
        return text;
    }
}
