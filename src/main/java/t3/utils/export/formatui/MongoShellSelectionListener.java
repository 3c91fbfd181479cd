/*
 * Switches the JSON panel to mongo shell format and sets the mongoexport radio to the opposite of
 * the shell radio, then marks the panel dirty and runs its change callback.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.JsonFormat;

/**
 * JSON panel mongo shell selection listener
 */
class MongoShellSelectionListener extends SelectionAdapter {
	private final JsonExportPanel panel;

	MongoShellSelectionListener(JsonExportPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent event) {
		panel.exportOptions.setJsonFormat(JsonFormat.JSON_MONGO_SHELL);
		// The format radios have different parents, so SWT does not clear the other one.
		panel.exportButton.setSelection(!panel.shellButton.getSelection());
		panel.markDirty();
		panel.onChanged.run();
	}
}
