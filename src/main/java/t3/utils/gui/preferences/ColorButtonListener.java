/*
 * Opens a colour picker for one appearance slot and writes the chosen colour, packed into an int,
 * into the owner's slotColors at the listener's fixed index. It then repaints that slot's label
 * background with the new colour.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;

import t3.utils.ColorConverter;
import t3.utils.gui.ColorUtils;

class ColorButtonListener extends SelectionAdapter {
    final Composite parent;
    /**
     * Position in both owner.slotColors and owner.slotLabels; one listener is bound to one slot.
     */
    final int index;
    final AppearancePreferences owner;

    ColorButtonListener(final AppearancePreferences owner, final Composite parent, int index) {
        this.owner = owner;
        this.parent = parent;
        this.index = index;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Invoke color dialog
        ColorDialog dlg = new ColorDialog(parent.getShell());
        RGB color = dlg.open();
        // ColorDialog.open returns null when the user cancels, which leaves the slot's colour and
        // label unchanged.
        if (color != null) {
            // Retrieve the integer representing this color
            int colorInt = ColorConverter.rgbToInt(color.red, color.green, color.blue);

            // Store it in the colors array
            owner.slotColors[index] = colorInt;

            // Update the associated label
            owner.slotLabels[index].setBackground(ColorUtils.getColor(ColorConverter.toRgb(colorInt)));
        }
    }
}
