/*
 * Builds a job tab's tool bar around a TaskPanel, with every button and menu entry calling the
 * panel. Save is a drop-down: its arrow opens a menu of the other task actions, and its body
 * saves. Optional menu entries follow what the panel can do, and the run buttons and extra items
 * come from the TaskToolbarFactory. Once built, the items can be looked up by label, enabled or
 * disabled together, and watched for size changes.
 */
package t3.schedule.ui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * The tool bar of a job tab: save (with save as and the other task actions in its menu), run, and
 * the tab's own items.
 */
public class ToolBarPanel extends Composite {
    private final ToolBar toolBar;

    protected ToolBarPanel(Composite parent, int style, TaskPanel panel, TaskToolbarFactory spec) {
        super(parent, style);
        setLayout(LayoutBuilder.fillDefaults().build());
        setLayoutData(LayoutDataBuilder.create().build());
        toolBar = WidgetFactory.TOOLBAR.create(this);
        toolBar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // The menu is built before the save item, whose listener shows it.
        Menu menu = new Menu(toolBar);
        addMenuItem(menu, "Save task as...", e -> panel.saveAs());
        addMenuItem(menu, "Open saved task...", e -> panel.openSaved());
        // Entries appear only when the panel has the matching builder settings.
        if (panel.canSaveSelected()) addMenuItem(menu, "Save selected units as task...", e -> panel.saveSelected());
        if (panel.hasFileActions()) {
            addMenuItem(menu, "Load from file...", e -> panel.loadFromFile());
            addMenuItem(menu, "Save to file...", e -> panel.saveToFile());
        }
        ToolItem save = addItem(SWT.DROP_DOWN, "Save task", IconName.SaveAsTask, e -> {
            // SWT reports ARROW when the drop-down arrow is pressed; the menu is placed below the
            // item in display coordinates.
            if (e.detail == SWT.ARROW) {
                Rectangle bounds = ((ToolItem) e.widget).getBounds();
                menu.setLocation(toolBar.toDisplay(bounds.x, bounds.y + bounds.height));
                menu.setVisible(true);
            } else {
                panel.save();
            }
        });
        save.setToolTipText("Save the job as a task");
        // The label comes from the factory and is "Run" unless changed.
        addItem(SWT.PUSH, spec.runLabel, IconName.Run, e -> panel.run());
        // A second run button appears only when a selected-units label is set.
        if (spec.runSelectedLabel != null) addItem(SWT.PUSH, spec.runSelectedLabel, IconName.RunSelection, e -> panel.runSelected());
        for (ToolBarItem extra : spec.items) {
            // A null label makes a separator; the item's image and action are ignored.
            if (extra.label == null) {
                new ToolItem(toolBar, SWT.SEPARATOR);
            } else {
                ToolItem item = new ToolItem(toolBar, SWT.PUSH);
                item.setText(extra.label);
                item.setImage(extra.image);
                // The raw event is wrapped so the extra item's action receives a SelectionEvent.
                item.addListener(SWT.Selection, e -> extra.action.accept(new SelectionEvent(e)));
            }
        }
    }

    private ToolItem addItem(int style, String label, IconName icon, org.eclipse.swt.widgets.Listener listener) {
        ToolItem item = new ToolItem(toolBar, style);
        item.setText(label);
        item.setImage(IconLoader.load(icon));
        item.addListener(SWT.Selection, listener);
        return item;
    }

    private static void addMenuItem(Menu menu, String label, Consumer<SelectionEvent> action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(label);
        item.addListener(SWT.Selection, e -> action.accept(new SelectionEvent(e)));
    }

    /** The item with the label, or null. */
    public ToolItem getItem(String label) {
        for (ToolItem item : toolBar.getItems()) {
            // The first item whose text matches wins; the label must not be null.
            if (label.equals(item.getText())) return item;
        }
        return null;
    }

    /** Enables or disables all items. */
    public void setEditable(boolean editable) {
        for (ToolItem item : toolBar.getItems()) {
            // Applies to every item, separators and the save drop-down included.
            item.setEnabled(editable);
        }
    }

    /** Runs the action whenever the tool bar changes its size. */
    public void onResize(Runnable action) {
        // Each call adds another listener; the two aliases below do the same.
        toolBar.addListener(SWT.Resize, e -> action.run());
    }

    public void addLayoutListener(Runnable action) {
        onResize(action);
    }

    public void onLayoutChanged(Runnable action) {
        onResize(action);
    }
}
