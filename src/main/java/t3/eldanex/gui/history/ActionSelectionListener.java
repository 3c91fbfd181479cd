/*
 * Handles a toolbar selection by reading the history viewer's current selection from the tab's
 * controller. With nothing selected it shows an info dialog; otherwise it starts the conflicts
 * calculation for the first selected HistoryRow and shows any OperationException in an error
 * dialog.
 */
package t3.eldanex.gui.history;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.restore.common.errors.OperationException;
import t3.utils.gui.dialogs.MessageDialogs;

class ActionSelectionListener extends SelectionAdapter {
	final RestoreConflictsTab tab;

	ActionSelectionListener(RestoreConflictsTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		IStructuredSelection singleSelection = tab.controller.historyViewer.getStructuredSelection();

		if (singleSelection.isEmpty()) {
			MessageDialogs.showInfo(
					tab.getShell(),
					"No action is selected",
					"Please select an action from the list to see conflicts."
			);
		} else {
			HistoryRow firstElement = (HistoryRow) singleSelection.getFirstElement();
			try {
				tab.runRestore(firstElement);
			} catch (OperationException e1) {
				MessageDialogs.showError(tab.getShell(), "Operation error", e1);
			}
		}
	}
}
