/*
 * Selection handler that marks the view tab's top-level tab active, then opens an edit view from
 * the tab's connection, database and view definition.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.TabLevel;

class EditViewListener extends SelectionAdapter {
    final ViewTab view;

    EditViewListener(ViewTab view) {
        this.view = view;
    }

    @Override
    public void widgetSelected(SelectionEvent ev) {
        view.activeTab = TabLevel.TOP_LEVEL_TAB;
        view.getAppWindow().openEditView(view.getConnection(), view.getDatabaseName(), view.viewInfo.toDefinition());
    }
}
