/*
 * Builds a multi-line log text naming the licence in force, the licence without trial, the trial
 * with its pause state and the server's licence, each with its status.
 */
package t3.common.license;

import t3.utils.AppInfo;

/**
 * A text report of every licence the program knows of, for the log.
 */
public final class LicenseReport {

    private LicenseReport() {
    }

    public static String create() {
        // A fresh LicenseManager is enough because it holds no fields; it reads the store and the
        // licence check on each call.
        LicenseManager manager = new LicenseManager();
        return "Licences of " + AppInfo.getName() + " " + AppInfo.getBuild().getVersion()
                + "\n  in force: " + describe(AppInfo.getLicense())
                + "\n  without trial: " + describe(manager.getLicense())
                + "\n  trial: " + describe(manager.getTrialLicense()) + (manager.isTrialPaused() ? " (paused)" : "")
                + "\n  licence server: " + describe(AppInfo.getRemoteLicense());
    }

    private static String describe(License license) {
        // For example, a missing licence reads as its name followed by "[NONE]".
        return license.getName() + " [" + license.getStatus() + "]";
    }
}
