/*
 * Switches the JSON panel to mongoexport format and sets the shell radio to the opposite of the
 * export radio, then marks the panel dirty and runs its change callback.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.JsonFormat;

/**
 * JSON panel mongoexport selection listener
 */
class MongoExportSelectionListener extends SelectionAdapter {
	private final JsonExportPanel panel;

	MongoExportSelectionListener(JsonExportPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent event) {
		panel.exportOptions.setJsonFormat(JsonFormat.JSON_MONGOEXPORT);
		// The two format radios have different parents, so SWT does not clear the other one.
		panel.shellButton.setSelection(!panel.exportButton.getSelection());
		panel.markDirty();
		panel.onChanged.run();
	}
}
