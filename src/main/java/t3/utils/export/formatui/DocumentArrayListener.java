/*
 * Sets the JSON options to document-array layout with comma separation off, then marks the panel
 * dirty and runs its change callback.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * JSON panel document array listener
 */
class DocumentArrayListener extends SelectionAdapter {
	private final JsonExportPanel panel;

	DocumentArrayListener(final JsonExportPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent event) {
		// SWT radio buttons also fire when they lose selection, and this check ignores that event.
		if (panel.arrayButton.getSelection()) {
			panel.exportOptions.setCommaSeparated(false);
			panel.exportOptions.setArrayFormat(true);
			panel.markDirty();
			panel.onChanged.run();
		}
	}
}
