/*
 * On selection, recomputes the index hint panel's value, redraws the panel and then notifies its
 * listeners, so they observe the recomputed value.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetListener extends SelectionAdapter
{
	final IndexHintComposite owner;

	ResetListener(IndexHintComposite owner)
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
