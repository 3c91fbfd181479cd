package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Provides radio-button selection of mode to filter index hints.
 */

class CollectionScanListener extends SelectionAdapter
{
	final IndexHintComposite owner;

	CollectionScanListener(IndexHintComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		// set mode here
		final IndexHintComposite hintPanel = owner;
		// Deselecting the sibling buttons by hand stops them staying selected alongside this one.
		hintPanel.indexNameButton.setSelection(false);
		hintPanel.specButton.setSelection(false);
		hintPanel.hintType = ScanMode.COLLECTION_SCAN;
		hintPanel.updateControlStates();
		hintPanel.refreshPanel();
		hintPanel.notifyListeners();
	}
}
