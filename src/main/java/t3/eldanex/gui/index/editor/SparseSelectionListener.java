/*
 * Keeps the sparse checkbox from being combined with a partial filter. If both are checked, it
 * unchecks sparse and shows a warning, leaving the model unchanged. Otherwise it copies the
 * checkbox into the model and notifies the owner.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.dialogs.MessageDialogs;

class SparseSelectionListener extends SelectionAdapter
{

	final IndexOptionsPanel panel;
	final Composite parentComposite;

	SparseSelectionListener(IndexOptionsPanel p, Composite compo)
	{
		this.panel = p;
		this.parentComposite = compo;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// sparse and partial indexes cannot be combined
		if (panel.getSparseButton().getSelection() &&
				panel.getPartialPanel().getPartialCheckbox().getSelection())
		{
			// Reverting the checkbox means the model never records sparse while the partial option
			// is on.
			panel.getSparseButton().setSelection(false);

			MessageDialogs.showWarning(parentComposite.getShell(), "Sparse Index",
					"You also have the \"partial index\" option selected.\n\nPlease note that you cannot combine sparse and partial indexes.");
		}
		else
		{
			panel.model.setSparse(panel.getSparseButton().getSelection());
			panel.notifyChanged();
		}
	}
}
