/*
 * Handles the View Document button: it selects the results tab and marks the top-level tab active.
 * It then opens the selected document only when exactly one is selected, and otherwise shows an
 * info message.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.TabLevel;
import t3.utils.gui.dialogs.MessageDialogs;

class ViewButtonListener extends SelectionAdapter {
    final ViewTab view;

    ViewButtonListener(ViewTab view) {
        this.view = view;
    }

    @Override
    public void widgetSelected(SelectionEvent ev) {
        view.activateResultsTab();
        view.activeTab = TabLevel.TOP_LEVEL_TAB;

        boolean isSelected = view.createMenuOptions().hasSingleSelection();
        if (!isSelected) {
            MessageDialogs.showInfo(view.getShell(), "View", "Please select the specific document to view.");
            return;
        }

        view.viewDocument();
    }
}
