/*
 * Runs an export wizard dialog with an extra page for loading a saved task, reached through a Load
 * task button that is created only when the TASKS feature is available. On that page the finish
 * button reads Load, and finishing closes the dialog with LOAD_RETURN_CODE instead of OK.
 */
package t3.utils.export.wizard;

import java.util.Set;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.schedule.SavedItem;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.WizardDialog;
import t3.utils.gui.wizard.WizardPage;

public class ExportTaskWizard extends WizardDialog
{
	/**
	 * Return code set when the dialog closes from the task page, so the caller can tell a load
	 * apart from a normal finish.
	 */
	public static final int LOAD_RETURN_CODE = 2;
	private static final int LOAD_BUTTON_ID = 22;
	private final Set sourceTypes;
	LoadPage taskPage;

	public ExportTaskWizard(Shell shell, IWizard firstPage, Set sourceTypes)
	{
		super(shell, firstPage);
		this.sourceTypes = sourceTypes;
	}

	@Override
	protected boolean canFinish()
	{
		// On the task page, finishing needs a selected task that is neither invalid nor busy;
		// every other page uses the default rule.
		if (getCurrentPage() != null && getCurrentPage().equals(taskPage))
		{
			final SavedItem task = taskPage.getSelectedItem();
			return task != null
					&& !(task.isInvalid() || task.isBusy());
		}
		else
		{
			return super.canFinish();
		}
	}

	@Override
	protected void addPages()
	{
		super.addPages();
		// Added after the pages from super.addPages. Its callback finishes only when canFinish
		// allows it.
		taskPage = new TaskLoadPage(this, sourceTypes, () ->
		{
			if (this.canFinish())
			{
				this.handleFinish();
			}
		});

		getPageRegistry().addPage(taskPage);
	}

	@Override
	protected void createExtraButtons(final Composite parent)
	{
		if (AppInfo.hasFeature(Feature.TASKS))
		{
			final Button loadButton = createButton(parent, LOAD_BUTTON_ID, "Load task", false);
			loadButton.addSelectionListener(new LoadTaskClickListener(this));
		}

	}

	@Override
	protected void handleFinish()
	{
		final IWizardPage currentPage = getCurrentPage();
		// Proceeds on any page other than the task page, and on the task page only when canLoad
		// holds for the selected task.
		if (!currentPage.equals(taskPage) || getTaskLoader().canLoad())
		{
			if (currentPage instanceof WizardPage)
			{
				try
				{
					if (((WizardPage) currentPage).validatePage() && mainWizard.performFinish())
					{
						// Runs performFinish on every wizard except the last one in the list,
						// after mainWizard has already finished.
						for (int i = 0; i < wizards.size() - 1; i++)
						{
							wizards.get(i).performFinish();
						}
						if (getCurrentPage().equals(taskPage))
						{
							setReturnCode(LOAD_RETURN_CODE); //special return code for Load
						}
						else
						{
							setReturnCode(OK);
						}
						closeWizard();
					}
				}
				catch (Exception e)
				{
					Logger.error(e);
					MessageDialogs.showError(getShell(), "Error", e);
				}
			}
			else
			{
				// A current page that is not a WizardPage is not finished; the dialog advances to
				// its next page instead, and stays where it is when there is none.
				final IWizardPage nextPage = getCurrentPage().getNextPage();

				if (nextPage == null)
				{
					return;
				}

				showPage(nextPage);
			}
		}
	}

	@Override
	public void updateButtons()
	{
		super.updateButtons();
		// The load button is created only under this same feature check, so
		// getButton(LOAD_BUTTON_ID) is looked up only when that button exists.
		if (AppInfo.hasFeature(Feature.TASKS))
		{
			final IWizardPage currentPage = getCurrentPage();

			if (currentPage != null && currentPage.equals(taskPage))
			{
				final Button finishButton = getButton(15);
				finishButton.setText("Load");
				final SavedItem loadTask = getTaskLoader();
				// With no task selected, the button keeps the state that super.updateButtons gave
				// it.
				if (loadTask != null)
				{
					finishButton.setEnabled(!loadTask.isBusy() && !loadTask.isInvalid());
				}
				getButton(LOAD_BUTTON_ID).setVisible(false);
			}
			else
			{
				getButton(LOAD_BUTTON_ID).setVisible(true);
			}
		}
	}

	public SavedItem getTaskLoader()
	{
		return taskPage.getSelectedItem();
	}
}
