/*
 * Sets the JSON options to comma-separated documents without an enclosing array, then marks the
 * panel dirty and runs its change callback.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * JSON panel with commas documents listener
 */
class DocumentsWithCommasListener extends SelectionAdapter {
	private final JsonExportPanel panel;

	DocumentsWithCommasListener(final JsonExportPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent event) {
		// Acts only on selection, not on the event fired when this radio button is deselected.
		if (panel.commasButton.getSelection()) {
			panel.exportOptions.setCommaSeparated(true);
			panel.exportOptions.setArrayFormat(false);
			panel.markDirty();
			panel.onChanged.run();
		}
	}
}
