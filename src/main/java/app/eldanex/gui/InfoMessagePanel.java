/*
 * Shows a message beside an info icon in a two-column row, with the text label able to wrap.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Composite to display informational messages.
 */
public class InfoMessagePanel extends Composite {

    /**
     * The icon sits top-centered in the first column; the wrapping text label grabs the remaining
     * space in both directions, and margins are 10 wide and 0 high.
     */
    public InfoMessagePanel(Composite parent, String message) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create()
                .columns(2)
                .margins(10, 0)
                .build());

        Label icon = new Label(this, SWT.NONE);
        icon.setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.CENTER, SWT.TOP)
                .build());
        icon.setImage(IconLoader.load(IconName.Info));

        Label text = new Label(this, SWT.WRAP);
        text.setLayoutData(LayoutDataBuilder.swtDefaults()
                .grab(true, true)
                .build());
        text.setText(message);
    }
}
