/*
 * Copies the unique checkbox state into the shared index model, then notifies the owning dialog
 * through the panel.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class UniqueSelectionListener extends SelectionAdapter
{

	final IndexOptionsPanel panel;

	UniqueSelectionListener(IndexOptionsPanel p)
	{
		this.panel = p;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		panel.model.setUnique(panel.uniqueButton.getSelection());
		panel.notifyChanged();
	}

}
