/*
 * Final page confirming a successful activation. buildContent creates the title, a remaining-days
 * line when the relevant license is a trial, and an empty link. refresh then puts the edition in
 * the title, hides the trial line once the active license has expired, and writes the license
 * message into the link. Standalone runs read the active license; all other runs read the trial
 * license.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.common.license.License;
import t3.common.license.trial.TrialLicense;
import t3.utils.AppInfo;
import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class SuccessPage extends RegistrationPage {
    private Composite contentComposite;
    /**
     * Stays null unless a trial line was built, which refresh checks before hiding it.
     */
    private Label trialSpacer;
    private Label trialLabel;
    private Link licenseLink;

    @Override
    RegistrationStep getStep() {
        return RegistrationStep.Finish;
    }

    @Override
    Image getPageImage() {
        return IconLoader.load(IconName.RegistrationSuccess);
    }

    @Override
    public String getPageName() {
        return "SuccessPage";
    }

    @Override
    protected void buildContent(Composite page) {
        contentComposite = new Composite(page, SWT.NONE);
        contentComposite.setLayout(LayoutBuilder.create().margins(0, 10).build());
        contentComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        addTitle(contentComposite, "Thank you for activating Studio 3T");

        // The license is chosen at build time; only a trial gets the remaining-days label and
        // spacer, so for other licenses both fields stay null.
        License trialLicense = getActivationWizard().isStandalone() ? AppInfo.getActiveLicense() : AppInfo.getTrialLicense();
        if (trialLicense.isTrial()) {
            // The cast relies on isTrial being true only for TrialLicense objects.
            int days = ((TrialLicense) trialLicense).getRemainingDays();
            trialLabel = new Label(contentComposite, SWT.NONE);
            trialLabel.setText("Your " + days + " day full product trial is now active.");
            trialSpacer = WidgetUtils.addSpacer(contentComposite);
        }

        licenseLink = new Link(contentComposite, SWT.NONE);
        licenseLink.addSelectionListener(new SuccessPageLinkListener(this));
    }

    @Override
    public void refresh() {
        License realTrialLicense = AppInfo.getActiveLicense();
        License trialLicense = getActivationWizard().isStandalone() ? realTrialLicense : AppInfo.getTrialLicense();
        // For a trial no edition is appended, so the title ends with a trailing space.
        titleLabel.setText("Thank you for activating Studio 3T " + (trialLicense.isTrial() ? "" : trialLicense.getEdition().displayString()));

        if (realTrialLicense.isExpired()) {
            // The null checks cover pages built without a trial line. Setting exclude stops the
            // hidden widgets from still taking up layout space.
            if (trialLabel != null && trialSpacer != null) {
                trialLabel.setVisible(false);
                ((GridData) trialLabel.getLayoutData()).exclude = true;
                trialSpacer.setVisible(false);
                ((GridData) trialSpacer.getLayoutData()).exclude = true;
            }
        }

        String licenseMessage;
        if (trialLicense.isTrial()) {
            String edition = realTrialLicense.getEdition().displayString();

            // The purchase reminder appears only while the trial period is running; otherwise only
            // the switch-edition hint remains.
            String expiredMessage = realTrialLicense.isTrialPeriodRunning() ?
                    "Once the trial ends, please <a href=\"" + HelpLinks.BUY + "\">purchase a license</a>, or your copy will revert to\n" +
                    "the " + edition + " edition.\n\n" : "";

            licenseMessage = expiredMessage + "Switch to " + edition + " at any time by disabling your trial in My License via the Help\n" +
                    "menu.";
        } else {
            licenseMessage = "You can now use all the features of the " + trialLicense.getEdition().displayString() +
                    " edition.";
        }

        licenseLink.setText(licenseMessage);

        // Lays out again from the parent down, because the new title and link text change the
        // preferred sizes.
        contentComposite.getParent().layout(true, true);

        // Disables the wizard's close button once this page has been filled in.
        getActivationWizard().setCloseButtonEnabled(false);
    }
}
