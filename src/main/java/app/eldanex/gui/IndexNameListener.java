/*
 * Switches the index hint panel into index-name mode. It deselects the collection-scan and spec
 * buttons, stores the mode, then updates control states, redraws and notifies listeners.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class IndexNameListener extends SelectionAdapter
{
	final IndexHintComposite owner;

	IndexNameListener(IndexHintComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		// set mode here
		final IndexHintComposite hintPanel = owner;
		hintPanel.collectionScanButton.setSelection(false);
		hintPanel.specButton.setSelection(false);
		hintPanel.hintType = ScanMode.INDEX_NAME;
		hintPanel.updateControlStates();
		hintPanel.refreshPanel();
		hintPanel.notifyListeners();
	}
}
