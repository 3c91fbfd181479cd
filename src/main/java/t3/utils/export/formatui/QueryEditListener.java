/*
 * Forwards the query panel's open button to loadQuery with the query source captured at
 * construction; the panel's override runs a feature check first.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.source.MongoQuerySource;

/**
 * Query panel open query listener
 */
class QueryEditListener extends SelectionAdapter {
	private final MongoQuerySource query;
	private final MongoQueryExportPanel panel;

	QueryEditListener(final MongoQueryExportPanel panel, final MongoQuerySource query) {
		this.panel = panel;
		this.query = query;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent event) {
		panel.loadQuery(query);
	}
}
