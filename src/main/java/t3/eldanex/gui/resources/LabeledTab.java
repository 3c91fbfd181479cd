/*
 * Sidebar tab whose text is drawn rotated by -90 degrees, is sized to the text length, and runs
 * its action through TabClickListener.
 */
package t3.eldanex.gui.resources;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.RotatedLabel;

/**
 * Vertical tab with text, for use in tab strip.
 */
public class LabeledTab extends SidebarTab {

    public LabeledTab(Composite parent, String text, Supplier isSelected, Runnable onClick) {
        super(parent, isSelected, SWT.NONE);
        setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        RotatedLabel textLabel = new RotatedLabel(this, text, -90.0F);

        textLabel.setFont(FontUtils.getFont(FontKey.SIDEBAR_TAB_FONT, WidgetUtils.getDisplay()));
        textLabel.setLayout(LayoutBuilder.fillDefaults().build());
        // Measure the text to size the rotated label
        GC gc = new GC(textLabel);
        // Rotated text runs vertically, so the measured text width plus 20 becomes the height
        // hint: text 100 pixels wide gives a label 120 pixels tall. The GC holds a native
        // resource, so it is disposed right after measuring.
        textLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(-1, gc.textExtent(text).x + 20).build());
        gc.dispose();

        // Mouse events on the label do not reach the tab composite, so the label gets its own
        // click handler, cursor and hover tracker.
        textLabel.addMouseListener(new TabClickListener(this, onClick));
        textLabel.setCursor(cursor);
        textLabel.addMouseTrackListener(createHoverTracker());
    }
}
