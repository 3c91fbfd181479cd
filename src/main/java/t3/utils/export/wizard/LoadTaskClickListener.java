/*
 * Handles clicks on the Load task button by moving the wizard to its task page. When the current
 * page is a WizardPage, its onNext runs first, and the move is skipped if onNext returns false.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.WizardPage;

class LoadTaskClickListener extends SelectionAdapter
{
	final ExportTaskWizard ownerWizard;

	LoadTaskClickListener(ExportTaskWizard ownerWizard)
	{
		this.ownerWizard = ownerWizard;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		final IWizardPage currentPage = ownerWizard.getCurrentPage();
		if (currentPage instanceof WizardPage)
		{
			try
			{
				if (((WizardPage) currentPage).onNext())
				{
					if (ownerWizard.taskPage != null)
					{
						ownerWizard.showPage(ownerWizard.taskPage);
					}
				}
			}
			catch (Exception ex)
			{
				// Errors from onNext are logged and shown in an error dialog, and the wizard stays
				// on the current page.
				Logger.error(ex);
				MessageDialogs.showError(ownerWizard.getShell(), "Error", ex);
			}
		}
		else
		{
			if (ownerWizard.taskPage == null)
			{
				return;
			}

			ownerWizard.showPage(ownerWizard.taskPage);
		}
	}
}
