/*
 * Builds a question from the licence AppInfo holds now and the two flags given at construction.
 * Only when the user accepts does it store the check time in the app settings and save them.
 */
package t3.common.license.trial;

import java.time.Instant;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

import t3.common.license.License;
import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;

/**
 * Asks at start whether the licence found now should replace the one applied before.
 */
public class LicenseSetupDialog {

    private final Instant checkTime;
    private final boolean previousUnusable;
    private final boolean accountLicense;

    public LicenseSetupDialog(Instant checkTime, boolean previousUnusable, boolean accountLicense) {
        this.checkTime = checkTime;
        this.previousUnusable = previousUnusable;
        this.accountLicense = accountLicense;
    }

    /**
     * True when the user accepts the new licence; the check time is then recorded.
     */
    public boolean confirm() {
        License found = AppInfo.getLicense();
        String name = found.isTrial() ? "a full product trial" : "a " + found.getEdition().getFullAppName() + " license";
        // With previousUnusable true, accountLicense false and a trial, the text reads "Your
        // previous license is no longer valid. This computer has a full product trial. Do you want
        // to use it?"
        String message = (previousUnusable ? "Your previous license is no longer valid. " : "Your license has changed since the last start. ")
                + (accountLicense ? "Your account has " : "This computer has ") + name + ". Do you want to use it?";
        // Index 0 is the first button, "Use this license". Any other result, including "Not now",
        // counts as refusal.
        boolean accepted = MessageDialog.open(MessageDialog.QUESTION, Display.getDefault().getActiveShell(), "License changed", message,
                SWT.NONE, "Use this license", "Not now") == 0;
        if (accepted) {
            // Saving right after setting makes the accepted check time persist; after a refusal
            // the settings stay untouched.
            AppSettings.getInstance().setLastLicenseCheck(checkTime);
            AppSettings.getInstance().save();
        }
        return accepted;
    }
}
