package t3.common.license;

import java.time.LocalDate;
import java.util.List;

import t3.common.license.account.LicenseCheck;
import t3.common.license.free.FreeLicenseManager;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.store.LicenseStore;
import t3.utils.AppInfo;
import t3.utils.policy.AdminPolicy;

/**
 * The user's licences apart from the one in force: the standalone key, the account licence, the
 * Free edition and the trial with its pause switch.
 */
public class LicenseManager {

    /**
     * The first active one of the standalone key, the account licence and the Free licence; else
     * the first that exists; else NoLicense.
     */
    public License getLicense() {
        List<License> found = List.of(StandaloneLicense.parse(LicenseStore.readKey()), LicenseCheck.getInstance().getLicense(),
                FreeLicenseManager.getInstance().getLicense());
        return found.stream().filter(License::isActive).findFirst()
                .orElse(found.stream().filter(license -> !license.isNone()).findFirst().orElse(NoLicense.INSTANCE));
    }

    public License getTrialLicense() {
        return LicenseCheck.getInstance().getTrialLicense();
    }

    /**
     * The trial if there is one, else getLicense().
     */
    public License loadLicense() {
        License trial = getTrialLicense();
        return trial.isNone() ? getLicense() : trial;
    }

    public boolean isTrialPaused() {
        return "true".equals(LicenseStore.get("trialPaused"));
    }

    public void setTrialPaused(boolean paused) {
        LicenseStore.set("trialPaused", String.valueOf(paused));
    }

    public boolean canResumeTrial() {
        return isTrialPaused() && !hasExpiredTrial() && !getTrialLicense().isNone();
    }

    public boolean hasExpiredTrial() {
        return getTrialLicense() instanceof ExpiringLicense trial && trial.getExpiryDate().isBefore(LocalDate.now());
    }

    public boolean isManagedByAdmin() {
        return Boolean.TRUE.equals(AdminPolicy.getValue("DisableLicenseImport"));
    }

    /**
     * Whether the trial may be disabled, that is whether there is a licence to fall back to.
     */
    public boolean isEditable() {
        return getLicense().isActive() || !AppInfo.getInstance().isFreeEditionDisabled();
    }

    public void deleteLicense() {
        LicenseStore.deleteKey();
    }

    /**
     * Asks the licence server again when forced or when a check is due.
     */
    public void update(boolean force) {
        if (force || LicenseCheck.getInstance().isCheckDue()) {
            LicenseCheck.getInstance().refresh();
        }
    }
}
