/*
 * Shown while the user signs up or logs in through the browser: it shows a spinner and a link to
 * the code-entry page, and it polls for completion. refresh acts as a small state machine on three
 * public flags. If loginDone and registered are both set it moves to the next page; if skipRefresh
 * is set it only clears that flag. Otherwise it resets the two flags and schedules a one-shot
 * LoginPollTask on the page's shared daemon timer. canFlipToNextPage enables Next from loginDone
 * alone.
 */
package t3.eldanex.gui.activation;

import java.util.Timer;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.common.account.AccountSession;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.SpinnerSize;
import t3.utils.gui.Spinner;
import t3.utils.gui.ToolBarHost;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class WaitingForCompletionPage extends RegistrationPage
{
	/**
	 * Public so other code can set it; TypeCodePage sets loginDone and registered on the wizard's
	 * registrationPage after a code sign-in succeeds.
	 */
	public boolean loginDone = false;
	public boolean registered = false;
	public boolean skipRefresh = false; // when set, the next refresh neither navigates nor restarts polling
	Spinner spinner;
	final AccountSession authClient = new AccountSession();
	/**
	 * One daemon timer per page, shared by every scheduled poll.
	 */
	private final Timer pollTimer = new Timer(true);

    @Override
	RegistrationStep getStep()
	{
		return RegistrationStep.LoginRegister;
	}

    @Override
	Image getPageImage()
	{
		return IconLoader.load(IconName.RegistrationInternet);
	}

    @Override
    public String getPageName()
	{
        return "WaitingForCompletionPage";
    }

    @Override
    protected void buildContent(Composite parent)
    {
		Composite outerContainer = new Composite(parent, SWT.NONE);
		outerContainer.setLayout(
			LayoutBuilder
				.create()
				.spacing(0, 10)
				.build());
		outerContainer.setLayoutData(
			LayoutDataBuilder
				.create()
				.grab(true, false)
				.build()
			);

		addTitle(outerContainer, "Sign up or log in to your 3T Account");

        Label label = new Label(outerContainer, SWT.NONE);
        label.setText("Your default browser will launch to continue the product activation.\n" +
                      "Please follow the steps on screen.");

        WidgetUtils.addSpacer(outerContainer);

        Composite spinnerContainer = new Composite(outerContainer, SWT.NONE);
		spinnerContainer.setLayout(LayoutHelper.gridLayout(2));

        spinner = ToolBarHost.createSpinner(spinnerContainer, SWT.NONE, SpinnerSize.Spinner16x16);
        // Started when the page is built; every refresh that schedules a poll starts it again.
        spinner.start();

		label = new Label(spinnerContainer, SWT.NONE);
        label.setText("After successful login or registration, this window will automatically\n" +
                      "refresh.");

        // Grabs spare space in both directions and spans two columns, which pushes the link added
        // below toward the bottom of the page.
        Composite spacerContainer = new Composite(parent, SWT.NONE);
		spacerContainer.setLayout(LayoutHelper.gridLayout(1));
		spacerContainer.setLayoutData(
			LayoutDataBuilder
				.create()
				.span(2, 1)
				.grab(true, true)
				.build());

		Composite linkContainer = new Composite(parent, SWT.NONE);
		linkContainer.setLayout(LayoutHelper.gridLayout(1));
		linkContainer.setLayoutData(
			LayoutDataBuilder
				.create()
				.build());

		// Jumps straight to the wizard's keyEntryPage, outside normal Next order.
		addLink(parent, null, "Need to type an activation code?",
		         () -> { getContainer().showPage(getActivationWizard().keyEntryPage); });
	}

	@Override
	public void refresh()
	{
		// Both flags are needed here, though canFlipToNextPage checks only loginDone.
		if (loginDone && registered)
		{
			// Cleared so a leftover skip request can't swallow a later poll after the user
			// returns.
			skipRefresh = false;
			IWizardPage pageToShow = getNextPage();
			if (pageToShow != null)
				getContainer().showPage(pageToShow);
		}
		else if (skipRefresh)
		{
			skipRefresh = false;
		}
		else
		{
			spinner.start();

			// Cleared before scheduling, so only a result from this new poll can satisfy the first
			// branch later.
			loginDone = false;
			registered = false;
			// One-shot poll after 2500 ms on the page's shared Timer thread. Each refresh that
			// reaches here schedules another one.
			pollTimer.schedule(new LoginPollTask(this), 2500);
		}
	}

	@Override
	public boolean canFlipToNextPage()
	{
		// With loginDone set but registered still false, Next is enabled even though refresh would
		// not auto-advance.
		return loginDone;
	}

	/**
	 * Clears only the two status flags; skipRefresh and any poll already scheduled on the timer
	 * are left as they are.
	 */
	public void resetState()
	{
		loginDone = false;
		registered = false;
	}
}
