/*
 * Forwards a click on the query panel's copy button to the panel's copyQuery, which either copies
 * the query or reports syntax errors.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Query panel copy query listener
 */
class CopyQueryListener extends SelectionAdapter {
	private final MongoQueryExportPanel panel;

	CopyQueryListener(final MongoQueryExportPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent event) {
		panel.copyQuery();
	}
}
