/*
 * Sets the JSON options to plain newline-separated documents by clearing both the comma and array
 * flags, then marks the panel dirty and runs its change callback.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * JSON panel no commas documents listener
 */
class DocumentsNoCommasListener extends SelectionAdapter {
	private final JsonExportPanel panel;

	DocumentsNoCommasListener(final JsonExportPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent event) {
		// Ignores the event SWT sends when this radio button loses selection.
		if (panel.noCommasButton.getSelection()) {
			panel.exportOptions.setCommaSeparated(false);
			panel.exportOptions.setArrayFormat(false);
			panel.markDirty();
			panel.onChanged.run();
		}
	}
}
