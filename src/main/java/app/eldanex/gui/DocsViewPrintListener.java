/*
 * Calls stepIntoCell on the docs provider found for the document host; when the app window finds
 * no provider, the selection does nothing.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocsProvider;

class DocsViewPrintListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	DocsViewPrintListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		DocsProvider provider = controller.appWindow.findDocsProvider(
			controller.documentHost);
		if (provider != null) {
			provider.stepIntoCell();
		}
	}
}
