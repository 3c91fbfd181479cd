/*
 * Lets the user finish activation by typing, or pasting, a code shown in the browser, then signs
 * in with it in the background. Next is enabled only while the field has text and no sign-in is
 * pending. onNext starts the sign-in and returns false, so moving on happens later in the
 * completion handler. On failure a red warning is shown and the error is logged. On success the
 * handler marks the wizard's registration page as logged in and registered, refreshes the license,
 * tells the app window about the change and shows the next page if this page is still visible.
 */
package t3.eldanex.gui.activation;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.common.license.LicenseManager;
import t3.common.license.account.LicenseCheck;
import app.eldanex.gui.AppWindow;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class TypeCodePage extends RegistrationPage
{
    private Composite container;
    Text codeField;
    private CLabel errorLabel;
    /**
     * True from the start of onNext until the sign-in future completes; canFlipToNextPage reads it
     * to keep Next disabled so the same code isn't submitted twice.
     */
    private boolean submitting = false;

	@Override
	RegistrationStep getStep()
	{
		return RegistrationStep.LoginRegister;
	}

	@Override
	Image getPageImage()
	{
		return IconLoader.load(IconName.RegistrationActivationCode);
	}

    @Override
    public String getPageName()
	{
        return "TypeCodePage";
    }

    @Override
    protected void buildContent(Composite parent)
    {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(
			LayoutBuilder
				.create()
				.spacing(0, 10)
				.build());
		container.setLayoutData(
			LayoutDataBuilder
                .create()
				.grab(true, false)
				.build());

		addTitle(container, "I am asked to type an activation code");

        Label label = new Label(container, SWT.NONE);
        label.setText("To complete your activation, please type the activation code displayed in\n" +
			          "your browser window in the box below, then click Next to continue.");

        {
            Composite codeFieldContainer = new Composite(container, SWT.NONE);
            codeFieldContainer.setLayout(
    			LayoutBuilder
    				.create()
                    .columns(2)
    				.build());
            codeFieldContainer.setLayoutData(
    			LayoutDataBuilder
                    .create()
    				.grab(true, false)
    				.build());

    		codeField = (Text)WidgetFactory.TEXT.create(codeFieldContainer);
    		codeField.setLayoutData(
                    LayoutDataBuilder
                        .create()
                        .grab(true, false)
                        .build());

            // Any edit hides an old error and re-asks the wizard for button states, so Next
            // follows canFlipToNextPage as the text changes.
            codeField.addModifyListener(event -> {
                errorLabel.setVisible(false);
                getActivationWizard().getContainer().updateButtons();
            });

    		ToolBar toolBar = (ToolBar)WidgetFactory.TOOLBAR.create(codeFieldContainer);
          	toolBar.setLayoutData(
    			LayoutDataBuilder.create().build());
          	ToolItem pasteCode = new ToolItem(toolBar, SWT.PUSH);
            pasteCode.setImage(IconLoader.load(IconName.Paste));
            pasteCode.setToolTipText("Paste");
        	pasteCode.addSelectionListener(new PasteListener(this));
        }

    	errorLabel = new CLabel(container, SWT.NONE);
    	errorLabel.setImage(IconLoader.load(IconName.Warning));
    	errorLabel.setText("Sorry, something went wrong.\n" +
                           "Please try to sign in again or contact support.");
    	errorLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
    	// Stays hidden until a sign-in attempt fails; typing or a new attempt hides it again.
    	errorLabel.setVisible(false);
    }

	@Override
	public void refresh()
	{
        // The two true flags also re-lay out every descendant, so the error label and field get
        // correct sizes after visibility changes.
        container.layout(true, true);
        super.refresh();
	}

	@Override
	public boolean canFlipToNextPage()
	{
		// Whitespace-only text passes this check, but onNext trims it before sending, so an empty
		// code can be submitted.
		return !codeField.getText().isEmpty() && !submitting;
	}

	@Override
	public boolean onNext()
	{
		// submitting must be set before updateButtons so the wizard disables Next at once.
		submitting = true;
		errorLabel.setVisible(false);
		getActivationWizard().getContainer().updateButtons();

		var promptFuture = getActivationWizard().getActivationInfo().signInWithCode(codeField.getText().trim());

		promptFuture.whenComplete((loginResult, throwable) -> {

			// Runs for both outcomes and only while the container widget is still alive, so a
			// disposed page is never touched.
			WidgetUtils.runIfAlive(container, () -> {
				submitting = false;
				getActivationWizard().getContainer().updateButtons();
			});

			if (throwable != null)
			{
				WidgetUtils.runIfAlive(errorLabel, () -> {
					errorLabel.setVisible(true);
				});

				Logger.warn(throwable);
			}
			else
			{
				// All success work is queued through WidgetUtils.asyncExec because it changes
				// wizard state and widgets.
				WidgetUtils.asyncExec(() -> {
					getActivationWizard().registrationPage.loginDone = true;
					getActivationWizard().registrationPage.registered = true;
					AppInfo.refreshLicense();
					// When not standalone, the license is updated only if it is inactive or the
					// license check is invalid, then refreshed again before the window is told;
					// standalone always just notifies the window.
					if (!getActivationWizard().isStandalone())
					{
						if (!(AppInfo.getLicense().isActive() && LicenseCheck.getInstance().isValid()))
						{
							new LicenseManager().update(true);
							AppInfo.refreshLicense();
							AppWindow.getInstance().onLicenseChange();
						}
					}
					else
					{
						AppWindow.getInstance().onLicenseChange();
					}

					// If the user has left this page meanwhile, they are not pulled forward.
					if (isPageVisible())
					{
						IWizardPage pageToShow = getNextPage();
						if (pageToShow != null)
							getContainer().showPage(pageToShow);
					}
				});
			}
		});

		// false keeps the wizard on this page; the success handler above navigates once the future
		// completes.
		return false;
	}
}
