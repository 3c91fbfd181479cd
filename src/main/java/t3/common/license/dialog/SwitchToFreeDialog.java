/*
 * Asks a trial user to confirm switching to the free edition by showing which features each paid
 * edition includes. confirmSwitch is the entry point: it shows the dialog only during a trial,
 * logs the choice and shows the free-edition notice when the user disables the trial without a
 * stored license key.
 */
package t3.common.license.dialog;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppInfo;
import t3.utils.Edition;
import t3.utils.analytics.ActivityLogger;
import t3.utils.settings.AppSettings;
import t3.eldanex.mongodb.app.AppStartup;

public class SwitchToFreeDialog extends EditionChoiceDialog {

	/**
	 * Returns true straight away outside a trial. During a trial it returns true only when the
	 * dialog closes with OK, that is, "Disable my trial".
	 */
	public static boolean confirmSwitch(Shell parent) {
		// confirmation is only asked while in trial
		if (AppInfo.getInstance().isTrial()) {
			boolean disableTrial = (new SwitchToFreeDialog(parent).open() == Window.OK);
			// The shown dialog and the user's choice are logged only on the trial path.
			ActivityLogger.INSTANCE.logDisableTrialConfirmationDialogShown(disableTrial);
			// The free-edition notice is shown only when there is no license key, meaning it is
			// null or empty.
			if(disableTrial && Strings.isNullOrEmpty(AppSettings.getInstance().getLicenseKey())){
				AppStartup.showFreeEditionNotice();
			}
			return disableTrial;
		} else {
			return true;
		}
	}

	protected SwitchToFreeDialog(Shell parent) {
		super(parent);
		setDialogTitle("Switch to Studio 3T Free");
	}

	@Override
	protected String getTitle() {
		return "Before you switch over to Free...";
	}

	@Override
	protected String getIntro() {
		return "We just want to make sure you know what you'll be missing.";
	}

	@Override
	protected String getDetail() {
		return "And feel free to reactivate your remaining trial days at any time.";
	}

	@Override
	protected String getEditionLabel(Edition edition) {
		switch (edition) {
		case CORE:
			return "Studio 3T Basic";
		case PRO:
			return "Studio 3T Pro (includes all of Basic)";
		case ENTERPRISE:
			return "Studio 3T Ultimate (includes all of Basic and Pro)";
		default:
			// Unknown editions give null.
			return null;
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Id 13 is a custom button that opens the buy page through DisableTrialBuyListener.
		createButton(parent, 13, "Buy a license", false)
				.addSelectionListener(new DisableTrialBuyListener(this));
		addSeparator(parent);
		createButton(parent, IDialogConstants.CANCEL_ID, "Continue my trial", false);
		// OK is the default button here, so pressing Enter disables the trial.
		createButton(parent, IDialogConstants.OK_ID, "Disable my trial", true);
	}

}
