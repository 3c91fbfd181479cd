/*
 * Handles a selection on an IndexHintComposite control by recomputing its hint value, redrawing
 * the panel, then notifying its listeners, so notification comes only after the value is
 * recomputed.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Notifies listeners of change in index hint value.
 */

class ClearFilterListener extends SelectionAdapter
{
	final IndexHintComposite owner;

	ClearFilterListener(IndexHintComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		final IndexHintComposite hintPanel = owner;
		hintPanel.updateHintValue();
		hintPanel.refreshPanel();
		hintPanel.notifyListeners();
	}
}
