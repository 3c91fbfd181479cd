/*
 * Serves as the first page of the activation wizard. It shows a welcome whose title, text and icon
 * change when the trial has expired, and it decides where Next leads. Each time the page is
 * entered, refresh focuses Next, resets the activation and starts a background connectivity check.
 * The check's outcome is written to nextPage on the UI thread: the registration page on success,
 * the exit page on failure. Until an outcome arrives, getNextPage falls back to the exit page.
 */
package t3.eldanex.gui.activation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.pmw.tinylog.Logger;

import t3.utils.BackgroundTasks;
import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.wizard.WizardDialog;
import t3.utils.settings.AppSettings;
import t3.common.license.connectivity.ConnectivityChecker;

public class LandingPage extends RegistrationPage {

    /**
     * Target of the Next button, written only by the connectivity check callbacks; null means no
     * result has arrived yet.
     */
    private RegistrationPage nextPage;

    @Override
    RegistrationStep getStep() {
        return RegistrationStep.GetStarted;
    }

    @Override
    Image getPageImage() {
        // Expired trials get the info icon; everyone else gets the launch icon.
        return IconLoader.load(getActivationWizard().getActivationState().hasExpiredTrial() ? IconName.RegistrationInfo : IconName.RegistrationLaunch);
    }

    @Override
    public String getPageName() {
        return "LandingPage";
    }

    @Override
    void buildContent(Composite content) {
        Composite items = new Composite(content, SWT.NONE);
        items.setLayout(LayoutBuilder.create().margins(0, 10).build());
        items.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        addTitle(items, getActivationWizard().getActivationState().hasExpiredTrial() ?
                "Welcome back to Studio 3T. Your trial has expired" :
                "Welcome to the activation wizard for Studio 3T and\n" +
                        "Studio 3T Free");

        Composite items2 = new Composite(items, SWT.NONE);
        // Two columns, so each row pairs an icon label with its text.
        items2.setLayout(LayoutBuilder.create().columns(2).margins(10, 15).build());
        items2.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        new Label(items2, SWT.NONE).setImage(IconLoader.load(IconName.RegistrationGetStartedMan));
        new Label(items2, SWT.NONE).setText(
                getActivationWizard().getActivationState().hasExpiredTrial() ?
                        "Create a Studio 3T Free Account, or log in with your existing\n" +
                                "credentials."
                        :
                        "Get started and create a free 3T Account, or log in with your\n" +
                                "existing credentials."
        );
        WidgetUtils.setSpacing(items2, new Point(2, 1));

        // Expired-trial and standalone runs see the purchase-license row; all other runs see the
        // 30-day trial row instead.
        if(getActivationWizard().getActivationState().hasExpiredTrial() || getActivationWizard().isStandalone()){

            new Label(items2, SWT.NONE).setImage(IconLoader.load(IconName.RegistrationGetStartedLicense));
            Link purchaseLink = new Link(items2, SWT.NONE);
            purchaseLink.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            purchaseLink.setText("Need a commercial license?\n" +
                    "<a href=\"" + HelpLinks.BUY + "\">Purchase one here.</a>");
            // Passes clicks on the href in the link text to the helper that opens it in the
            // browser.
            WidgetUtils.openLinksInBrowser(purchaseLink);

        }else{

            new Label(items2, SWT.NONE).setImage(IconLoader.load(IconName.RegistrationGetStartedFireworks));
            new Label(items2, SWT.NONE).setText(
                    "Enjoy a 30-day trial of Studio 3T Ultimate. You can switch back to\n" +
                            "Studio 3T Free, or to your purchased edition at any time."
            );
        }

        // The body frame has two columns. spacer1 spans both and grabs all spare space, pushing
        // the link to the bottom. spacer2 fills the first column of the last row, so the link
        // lines up under the text column and not under the icon.
        Composite spacer1 = new Composite(content, SWT.NONE);
        spacer1.setLayout(LayoutHelper.gridLayout(1));
        spacer1.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, true).build());
        Composite spacer2 = new Composite(content, SWT.NONE);
        spacer2.setLayout(LayoutHelper.gridLayout(1));
        spacer2.setLayoutData(LayoutDataBuilder.create().build());

        // This link skips the check and jumps straight to the wizard's start page.
        addLink(content, null, "Troubleshooting options", () -> getContainer().showPage(getActivationWizard().startPage));
    }

    @Override
    public void refresh() {
        // move the focus to the Next button when entering the page
        (((WizardDialog) getActivationWizard().getContainer()).getButton(IDialogConstants.NEXT_ID)).setFocus();

        // Starts each visit from a fresh activation. nextPage is not cleared here, so a result
        // from an earlier visit stays in effect until this check reports.
        getActivationWizard().resetActivation();

        // run the connectivity check in the background; when it's done set up the next page
        BackgroundTasks.onComplete(BackgroundTasks.create(() -> {
                    // Blocking check with a 30_000 timeout value that reads its settings from
                    // AppSettings. Any exception it throws goes to the failure callback below.
                    new ConnectivityChecker().check(30_000, AppSettings.getInstance());
                    return null;
                }, "License Manager connectivity check"),
                ignored -> WidgetUtils.asyncExec(() -> nextPage = getActivationWizard().registrationPage),
                throwable -> {
                    // A failure is logged, and Next then leads to the exit page.
                    Logger.error(throwable);
                    WidgetUtils.asyncExec(() -> nextPage = getActivationWizard().exitPage);
                }
        );
    }

    @Override
    public IWizardPage getNextPage() {
        if (nextPage == null) {
            // no check result yet: don't let the user in without a check
            return getActivationWizard().exitPage;
        } else {
            return nextPage;
        }
    }
}
