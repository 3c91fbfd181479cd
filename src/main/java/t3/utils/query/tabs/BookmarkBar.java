/*
 * Builds the bookmark tab's header row in the same two-column layout as ActionButtonBar, reusing
 * its addItem. The callbacks are bound to toolbar items; edit, load-as-default and delete are kept
 * so the panel can enable them, while the Query Manager item stays always enabled because no
 * reference to it is kept.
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
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconName;

/**
 * Title and buttons of the bookmark browser tab: edit, load as default (collection queries only),
 * delete, and open the Query Manager.
 */
public class BookmarkBar {

    private final ToolItem editItem;
    private final ToolItem applyItem;
    private final ToolItem deleteItem;

    public BookmarkBar(Composite parent, TabTitleFormat format, QueryManagerTab tab, Consumer onEdit,
                       Consumer onApply, Consumer onDelete, Consumer onOpenManager) {
        Composite bar = new Composite(parent, SWT.NONE);
        bar.setLayout(LayoutBuilder.fillDefaults().columns(2).build());
        bar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        Label title = new Label(bar, SWT.NONE);
        title.setText(format.getTabTitle(tab));
        title.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(bar);
        editItem = ActionButtonBar.addItem(toolBar, "Edit", IconName.Edit, onEdit);
        // The load-as-default item exists only on the collection tab; for every other tab the
        // field is null.
        applyItem = tab == QueryManagerTab.COLLECTION_TAB
                ? ActionButtonBar.addItem(toolBar, "Load as default", IconName.SetDefault, onApply) : null;
        deleteItem = ActionButtonBar.addItem(toolBar, "Delete", IconName.Delete, onDelete);
        // Not stored, so no setter can disable it.
        ActionButtonBar.addItem(toolBar, "Query Manager", IconName.QueryBookmark, onOpenManager);
    }

    /**
     * applyItem is null outside the collection tab; unlike the other setters, this one does not
     * call setEnabled on the item directly.
     */
    public void setLoadEnabled(boolean enabled) {
        WidgetUtils.setEnabled(applyItem, enabled);
    }

    public void setEditEnabled(boolean enabled) {
        editItem.setEnabled(enabled);
    }

    public void setDeleteEnabled(boolean enabled) {
        deleteItem.setEnabled(enabled);
    }
}
