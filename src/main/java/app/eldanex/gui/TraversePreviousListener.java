/*
 * Moves to the previous tab. Selected content that implements TabTraversable first gets to switch
 * its own inner tab; otherwise the focused dock folder pages backward.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabContent;
import t3.utils.gui.TabTraversable;

class TraversePreviousListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	TraversePreviousListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		TabContent document = controller.documentHost.getSelectedContent();
		// Content that counts as disposed skips the inner-tab check and pages the focused folder
		// directly.
		if (WidgetUtils.isDisposed(document)) {
			DockTabFolder folder = controller.documentHost.getFocusedFolder();
			// A disposed folder ends the action with nothing moved.
			if (WidgetUtils.isDisposed(folder)) return;
			folder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
		}
		// content that switches its own inner tabs handles the key itself
		else if (document instanceof TabTraversable &&
			((TabTraversable) document).traversePreviousTab()) {
			// A true result means the content moved on its own, so the folder stays put; false
			// falls through to the folder traversal below.
			return;
		}
		else {
			DockTabFolder folder = controller.documentHost.getFocusedFolder();
			if (WidgetUtils.isDisposed(folder)) return;
			folder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
		}
	}
}
