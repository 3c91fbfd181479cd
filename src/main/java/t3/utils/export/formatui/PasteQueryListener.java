/*
 * Handles the query panel's paste button: after a feature check it reads the clipboard text and
 * hands it to the panel together with the source's connection id.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.export.ClipboardAccess;
import t3.utils.export.source.MongoQuerySource;

/**
 * Query panel paste query listener
 */
class PasteQueryListener extends SelectionAdapter {
	private final ToolBar toolBar;
	private final MongoQuerySource query;
	private final MongoQueryExportPanel panel;

	PasteQueryListener(
			final MongoQueryExportPanel panel, 
			final ToolBar toolBar, 
			final MongoQuerySource query) {
		
		this.panel = panel;
		this.toolBar = toolBar;
		this.query = query;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent event) {
		// If the feature check fails, nothing is read or pasted.
		if (!AppInfo.checkFeature(toolBar.getShell(), Feature.EXPORT_FIND_QUERY)) {
			return;
		}

		final String clipboardText = ClipboardAccess.instance().readText();
		// The connection id comes from the source captured at construction, and pasteQuery uses it
		// to resolve a collection conflict.
		panel.pasteQuery(query.getConnectionId(), clipboardText);
	}
}
