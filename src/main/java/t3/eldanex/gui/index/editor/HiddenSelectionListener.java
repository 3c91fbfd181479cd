/*
 * Copies the hidden checkbox state into the shared index model, then notifies the owning dialog
 * through the panel.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class HiddenSelectionListener extends SelectionAdapter
{

	final IndexOptionsPanel panel;

	HiddenSelectionListener(IndexOptionsPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		panel.model.setHidden(panel.hiddenButton.getSelection());
		panel.notifyChanged();
	}

}
