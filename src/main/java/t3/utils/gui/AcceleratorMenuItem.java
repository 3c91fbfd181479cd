package t3.utils.gui;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A menu item that can show its accelerator in its label and keep its label aligned with the
 * items that have icons.
 */
public class AcceleratorMenuItem extends MenuItem {

    private static Image emptyImage;
    private String label = "";
    private boolean showAccelerator;

    public AcceleratorMenuItem(Menu parent, int style) {
        super(parent, style);
    }

    public AcceleratorMenuItem(Menu parent, int style, int index) {
        super(parent, style, index);
    }

    /** Gives the item a blank icon, so that its text lines up with the items that have one. */
    public void initialize() {
        if (emptyImage == null || emptyImage.isDisposed()) {
            ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
            data.alphaData = new byte[16 * 16];
            emptyImage = new Image(getDisplay(), data);
            getDisplay().disposeExec(emptyImage::dispose);
        }
        setImage(emptyImage);
    }

    /** Binds the key and, when asked, also writes it after the label, for menus that don't show it. */
    public void setAccelerator(int accelerator, boolean showInLabel) {
        setAccelerator(accelerator);
        showAccelerator = showInLabel;
        setText(label);
    }

    @Override
    public void setText(String text) {
        label = text;
        super.setText(showAccelerator && getAccelerator() != 0
                ? text + '\t' + LegacyActionTools.convertAccelerator(getAccelerator()) : text);
    }

    @Override
    public String getText() {
        return label;
    }

    @Override
    protected void checkSubclass() {
    }
}
