/*
 * Minimizes the shell that holds the document host when the item is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.WidgetUtils;

class MinimizeWindowListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	MinimizeWindowListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		Shell shell = controller.documentHost.getShell();
		// A disposed shell is skipped, since SWT throws on calls made to disposed widgets.
		if (!WidgetUtils.isDisposed(shell)) {
			shell.setMinimized(true);
		}
	}
}
