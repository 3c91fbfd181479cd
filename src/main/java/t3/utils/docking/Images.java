package t3.utils.docking;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Images and colour choosing for menus and buttons.
 */
public final class Images {

    private Images() {
    }

    public static Image getEditIcon() {
        return IconLoader.load(IconName.Edit);
    }

    /** A "Color..." menu item that lets the user pick a colour, starting from the current one. */
    public static MenuItem colorPicker(Menu menu, Consumer<Color> onPick, Supplier<Color> current) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText("Colo&r...");
        item.addListener(SWT.Selection, e -> {
            ColorDialog dialog = new ColorDialog(menu.getShell());
            Color color = current.get();
            if (color != null) dialog.setRGB(color.getRGB());
            RGB rgb = dialog.open();
            if (rgb != null) onPick.accept(new Color(rgb));
        });
        return item;
    }
}
