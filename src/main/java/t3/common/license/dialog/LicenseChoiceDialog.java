package t3.common.license.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppInfo;

/**
 * Asks a user of a build that requires a licence, who has no valid one, to open My License
 * (0) or to close the program (1).
 */
public class LicenseChoiceDialog extends MessageDialog {

    public LicenseChoiceDialog(Shell parent, boolean accountLicense) {
        super(parent, "License required", null, accountLicense
                ? "The license assigned to your account is not valid: it may have expired, have no seat for you or be in use on too many computers. Open My License to check and refresh it, or to use another license."
                : "This edition of " + AppInfo.getName() + " requires a license. Open My License to sign in to your account or to import a license key.",
                WARNING, 0, "Open My License", "Close " + AppInfo.getName());
    }
}
