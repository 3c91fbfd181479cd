/*
 * Forwards a selection on an export format panel's widget to that panel's refreshPanel, using
 * nothing from the event.
 */
package t3.utils.export.formatui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Refresh panel listener
 */
class PanelRefreshListener extends SelectionAdapter {
	private final ExportFormatPanel panel;

	PanelRefreshListener(final ExportFormatPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		panel.refreshPanel();
	}
}
