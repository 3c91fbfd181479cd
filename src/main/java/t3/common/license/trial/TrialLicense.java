/*
 * A trial licence fixed to the ENTERPRISE edition, never a project licence, with three flags set
 * at construction. Its status checks disabled before expiry: a disabled trial reports DISABLED
 * even past its end date. Otherwise it reports EXPIRED once past expiry, and TRIAL before that.
 */
package t3.common.license.trial;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import t3.common.license.ExpiringLicense;
import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.utils.Edition;

/**
 * A full product trial granted by the licence server; the user can disable (pause) it.
 */
public class TrialLicense extends ExpiringLicense {

    private final boolean extended;
    private final boolean hidden;
    private final boolean disabled;

    public TrialLicense(LocalDate endDate, boolean extended, boolean hidden, boolean disabled) {
        super(Edition.ENTERPRISE, endDate, false);
        this.extended = extended;
        this.hidden = hidden;
        this.disabled = disabled;
    }

    @Override
    public LicenseStatus getStatus() {
        return disabled ? LicenseStatus.DISABLED : isPastExpiry() ? LicenseStatus.EXPIRED : LicenseStatus.TRIAL;
    }

    @Override
    public <T> T accept(LicenseVisitor<T> visitor) {
        return visitor.visitTrial(this);
    }

    @Override
    public boolean isTrial() {
        return true;
    }

    public int getRemainingDays() {
        // If the end date is 10 days ahead this gives 10, and on the end date itself 0. Past dates
        // would give a negative count, which is clamped to 0.
        return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), getExpiryDate()));
    }

    public boolean isExtended() {
        return extended;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
