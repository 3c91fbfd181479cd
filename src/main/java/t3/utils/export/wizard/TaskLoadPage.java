package t3.utils.export.wizard;

import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * Task page of ExportTaskWizard. It ends the wizard, and Back always leads to the starting page.
 */
class TaskLoadPage extends LoadPage
{
	final ExportTaskWizard ownerWizard;

	TaskLoadPage(ExportTaskWizard ownerWizard, Set sourceTypes, Runnable runnable)
	{
		super(sourceTypes, runnable);
		this.ownerWizard = ownerWizard;
	}

	@Override
	public IWizardPage getNextPage()
	{
		// loaded page never has a next page
		return null;
	}

	@Override
	public IWizardPage getPreviousPage()
	{
		// From the loader page, the previous page should be the first
		// page in the wizard.
		return getWizard().getStartingPage();
	}
}
