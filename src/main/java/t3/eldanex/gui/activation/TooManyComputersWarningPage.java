/*
 * Finish-step page shown when activation completes but the license is in use on too many
 * computers. It builds a title, a link that opens a mail to support, and a status line. The status
 * line's wording depends on whether the trial license is still a trial.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.common.license.trial.TrialLicense;
import t3.utils.AppInfo;
import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class TooManyComputersWarningPage extends RegistrationPage {

    @Override
    RegistrationStep getStep() {
        return RegistrationStep.Finish;
    }

    @Override
    Image getPageImage() {
        return IconLoader.load(IconName.RegistrationWarningWithOk);
    }

    @Override
    public String getPageName() {
        return "TooManyComputersWarningPage";
    }

    @Override
    protected void buildContent(Composite page) {
        Composite main = new Composite(page, SWT.NONE);
        main.setLayout(LayoutBuilder.create().margins(0, 10).build());
        main.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        addTitle(main, "Activation completed with warning");

        Link contactLink = new Link(main, SWT.NONE);
        contactLink.setText("Your license is being used on too many computers. Please <a href=\"mailto:" + HelpLinks.SUPPORT_EMAIL + "\">contact our\n" +
                "customer support</a> to resolve this issue.");
        // Passes the mailto href to the helper that opens link targets.
        WidgetUtils.openLinksInBrowser(contactLink);

        Label statusLabel = new Label(main, SWT.NONE);
        // Trial users also see their remaining days; the cast relies on isTrial being true only
        // for TrialLicense objects. The text is fixed when the page is built and is not refreshed
        // later.
        if (AppInfo.getTrialLicense().isTrial()) {
            statusLabel.setText("In the meantime you still have access to the Free edition of\n" +
                    "Studio 3T, and a "+ ((TrialLicense)AppInfo.getTrialLicense()).getRemainingDays() +"-day full product trial, which is now active.");
        } else {
            statusLabel.setText("In the meantime you still have access to the Free edition of\n" +
                    "Studio 3T.");
        }
    }
}
