package t3.common.license;

import t3.utils.Edition;

/**
 * A licence the program can run under. The kinds are told apart through accept(LicenseVisitor).
 */
public abstract class License {

    public abstract Edition getEdition();

    public abstract LicenseStatus getStatus();

    public abstract <T> T accept(LicenseVisitor<T> visitor);

    public String getName() {
        return getClass().getSimpleName() + " " + getEdition().displayString();
    }

    public boolean isActive() {
        return getStatus().isValid();
    }

    public boolean isExpired() {
        return getStatus().isExpired();
    }

    public boolean isNone() {
        return false;
    }

    public boolean isTrial() {
        return false;
    }

    public boolean isFree() {
        return getEdition() == Edition.FREE;
    }

    public boolean isPro() {
        return getEdition() == Edition.PRO;
    }

    public boolean isEnterprise() {
        return getEdition() == Edition.ENTERPRISE;
    }

    /** The edition that is shown as Ultimate, which is {@link Edition#ENTERPRISE}. */
    public boolean isUltimate() {
        return getEdition() == Edition.ENTERPRISE;
    }

    public boolean isCommercial() {
        return !isFree() && !isTrial();
    }

    public boolean isRegistered() {
        return false;
    }

    /**
     * True for the licence a full product trial falls back to when it is the Free edition.
     */
    public boolean isProductTrial() {
        return false;
    }

    public boolean requiresLogin() {
        return true;
    }

    public boolean isTrialPeriodRunning() {
        return isTrial() && isActive();
    }

    public boolean canSwitchToFree() {
        return isExpired() && !isFree();
    }
}
