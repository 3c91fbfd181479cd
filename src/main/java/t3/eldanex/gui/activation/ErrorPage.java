/*
 * Builds the failure page of the activation wizard: a title, a message saying the activation
 * server could not be reached, and a column of clickable recovery links. It reports the Finish
 * step, so the last bullet in the step row is highlighted. It relies on the base class helpers
 * addTitle and addLink for the shared title font and the link wiring, and each link runs its
 * lambda only when clicked.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.preferences.PreferenceTab;
import t3.utils.gui.preferences.PreferencesDialog;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class ErrorPage extends RegistrationPage {

    @Override
    RegistrationStep getStep() {
        return RegistrationStep.Finish;
    }

    @Override
    Image getPageImage() {
        return IconLoader.load(IconName.RegistrationWarning);
    }

    @Override
    public String getPageName() {
        return "ErrorPage";
    }

    @Override
    protected void buildContent(Composite page) {

        Composite main = new Composite(page, SWT.NONE);
        // Vertical margin of 10 separates the title, message and option block.
        main.setLayout(LayoutBuilder.create().margins(0, 10).build());
        main.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        addTitle(main, "There was a problem activating Studio 3T");

        Label message = new Label(main, SWT.NONE);
        message.setText("We encountered a problem during the product activation:\n" +
                "Studio 3T could not reach our activation server. To try again,\n" +
                "click Back to restart the process."
        );

        // The spacer separates the server message from the options text.
        WidgetUtils.addSpacer(main);

        Label tryOptionsLabel = new Label(main, SWT.NONE);
        tryOptionsLabel.setText(
                "Should the issue persist, please contact your network administrator or try\n" +
                "one of the following options:"
        );

        // The options get their own composite so their tighter 5-pixel margins do not affect the
        // message above.
        Composite options = new Composite(main, SWT.NONE);
        options.setLayout(LayoutBuilder.create().margins(0, 5).build());
        options.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        // Opens the preferences dialog on its network tab, owned by this page's shell.
        addLink(options, IconName.CogWheel, "Configure my network proxy settings", () -> PreferencesDialog.showPreferences(getShell(), PreferenceTab.NETWORK));
        addLink(options, IconName.CogWheel, "Activate Studio 3T using a legacy license", () ->{
                // Moves to the review page only when importLicense returns true; on false the user
                // stays on this error page.
                if(getActivationWizard().importLicense()){
                    getContainer().showPage(getActivationWizard().reviewPage);
                }
        });
        addLink(options, IconName.Help, "Troubleshoot the most common activation issues", () -> Program.launch(HelpLinks.ACTIVATION_TROUBLESHOOTING.getUrl()));
        // Builds a mailto URI so the system mail client opens with the support address.
        addLink(options, IconName.Help, "Contact support", () -> Program.launch("mailto:" + HelpLinks.SUPPORT_EMAIL));
    }
}
