/*
 * Refreshes the content currently selected in the document host when that content supports it.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.Refreshable;
import t3.utils.ao.tabs.TabContent;

class RefreshDataListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	RefreshDataListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		TabContent content = controller.documentHost.getSelectedContent();

		// Content that does not implement Refreshable is ignored, and so is null, because
		// instanceof is false for null.
		if (content instanceof Refreshable) {
			((Refreshable) content).refresh();
		}
	}
}
