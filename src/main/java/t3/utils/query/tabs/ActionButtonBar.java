/*
 * Builds the history tab's header row: a title label that takes the spare width and a toolbar with
 * save, delete and clear items. Each item passes its SWT event to the given callback, and the
 * enable methods let the owning panel switch items on and off as the selection or history changes.
 * addItem is shared with BookmarkBar.
 */
package t3.utils.query.tabs;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Title and buttons of the history tab: save the selected entry as a query, delete entries, clear
 * the history. The fourth callback is not used by this bar.
 */
public class ActionButtonBar {

    private final ToolItem saveItem;
    private final ToolItem deleteItem;
    private final ToolItem clearItem;

    public ActionButtonBar(Composite parent, TabTitleFormat format, QueryManagerTab tab, Consumer onSave,
                           Consumer onDelete, Consumer onClear, Consumer unused) {
        Composite bar = new Composite(parent, SWT.NONE);
        // Two columns: the title on the left, the toolbar on the right.
        bar.setLayout(LayoutBuilder.fillDefaults().columns(2).build());
        bar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        Label title = new Label(bar, SWT.NONE);
        title.setText(format.getTabTitle(tab));
        title.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(bar);
        // The label names the tab's query type, e.g. "Save as " followed by its singular name.
        saveItem = addItem(toolBar, "Save as " + QueryManagerTab.getQueryType(tab).singular(), IconName.Save, onSave);
        deleteItem = addItem(toolBar, "Delete", IconName.Delete, onDelete);
        clearItem = addItem(toolBar, "Clear history", IconName.Broom, onClear);
    }

    /**
     * Package-visible so BookmarkBar builds its items the same way; the raw Consumer receives the
     * SWT Event of the selection.
     */
    static ToolItem addItem(ToolBar toolBar, String text, IconName icon, Consumer action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.setImage(IconLoader.load(icon));
        item.addListener(SWT.Selection, action::accept);
        return item;
    }

    /**
     * Only the three items kept in fields can be enabled or disabled; the panel calls these as its
     * state changes.
     */
    public void enableSave(boolean enabled) {
        saveItem.setEnabled(enabled);
    }

    public void enableDelete(boolean enabled) {
        deleteItem.setEnabled(enabled);
    }

    public void enableClear(boolean enabled) {
        clearItem.setEnabled(enabled);
    }
}
