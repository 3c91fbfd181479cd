/*
 * Handler for the context menu's Import item. It finds the focused tab folder of the shell that
 * holds the collection tab and opens the application's import wizard on that folder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabManager;

class ImportListener extends SelectionAdapter {

    final CollectionTab2 tab;

    ImportListener(final CollectionTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(@SuppressWarnings("unused") final SelectionEvent e) {

        DockTabFolder tabFolder = TabManager.getManagerForShell(
                tab.getShell()).getFocusedFolder();
        AppWindow.getInstance().showImportWizard(tabFolder);
    }
}
