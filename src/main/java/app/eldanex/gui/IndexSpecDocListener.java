/*
 * Switches the index hint panel into spec-document mode. It deselects the collection-scan and
 * index-name buttons before storing the mode, updating control states, redrawing and notifying
 * listeners.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class IndexSpecDocListener extends SelectionAdapter
{
	final IndexHintComposite owner;

	IndexSpecDocListener(IndexHintComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		// set mode here
		final IndexHintComposite hintPanel = owner;
		hintPanel.collectionScanButton.setSelection(false);
		hintPanel.indexNameButton.setSelection(false);
		hintPanel.hintType = ScanMode.INDEX_SPEC_DOC;
		hintPanel.updateControlStates();
		hintPanel.refreshPanel();
		hintPanel.notifyListeners();
	}
}
