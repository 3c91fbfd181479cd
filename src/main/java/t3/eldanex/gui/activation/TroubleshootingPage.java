/*
 * Wizard page with troubleshooting links for activation: network proxy settings, importing a
 * legacy license, a help page and a support email. buildContent lays out a title, an explanatory
 * label and four link rows, each bound to a lambda that runs when it is clicked. Only the
 * legacy-license link changes wizard state: it shows the review page and, outside standalone mode,
 * reloads the license and notifies the main window. The page reports itself as the GetStarted
 * registration step.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.common.license.LicenseManager;
import app.eldanex.gui.AppWindow;
import t3.utils.AppInfo;
import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.preferences.PreferenceTab;
import t3.utils.gui.preferences.PreferencesDialog;

public class TroubleshootingPage extends RegistrationPage
{
	@Override
	RegistrationStep getStep()
	{
		return RegistrationStep.GetStarted;
	}

	@Override
	Image getPageImage()
	{
		return IconLoader.load(IconName.RegistrationTroubleshooting);
	}

    @Override
    public String getPageName()
	{
        return "TroubleshootingPage";
    }

    @Override
	void buildContent(Composite parent)
    {
		Composite outerContainer = new Composite(parent, SWT.NONE);
		// The outer column uses a spacing of 10 between title, label and link group, while the
		// inner link column uses 5.
		outerContainer.setLayout(LayoutBuilder.create().spacing(0, 10).build());
		outerContainer.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

		addTitle(outerContainer, "Troubleshooting options");

		Label label = new Label(outerContainer, SWT.NONE);
		label.setText("If you are using a legacy license or require a proxy server to connect,\n" +
			          "please choose the appropriate option below.");

        {
			Composite container = new Composite(outerContainer, SWT.NONE);
			container.setLayout(LayoutBuilder.create().spacing(0, 5).build());
			container.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

			addLink(container, IconName.CogWheel, "Configure my network proxy settings",
				() -> PreferencesDialog.showPreferences(getShell(), PreferenceTab.NETWORK));

			addLink(container, IconName.CogWheel, "Activate Studio 3T using a legacy license", () ->
			{
				// importLicense reports whether a license was imported; on false the user stays on
				// this page and nothing else happens.
				if (getActivationWizard().importLicense())
				{
					// The review page is shown first. Unlike the login pages, which update only
					// when the license is not yet active and valid, this update runs whenever the
					// wizard is not standalone.
					getContainer().showPage(getActivationWizard().reviewPage);
					if (!getActivationWizard().isStandalone())
					{
						new LicenseManager().update(true);
						AppInfo.refreshLicense();
						AppWindow.getInstance().onLicenseChange();
					}
				}
			});

			addLink(container, IconName.Help, "Troubleshoot the most common activation issues",
				() -> Program.launch(HelpLinks.ACTIVATION_TROUBLESHOOTING.getUrl()));

			// The support address gets a mailto: prefix so the platform opens it with the default
			// mail handler.
			addLink(container, IconName.Help, "Contact support",
			() -> Program.launch("mailto:" + HelpLinks.SUPPORT_EMAIL));
		}
	 }

}
