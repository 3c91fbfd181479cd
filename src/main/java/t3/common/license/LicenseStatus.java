/*
 * Lists the states a licence can be in, with one test per state.
 */
package t3.common.license;

/**
 * The state of a licence. Only VALID and TRIAL let the licence be used.
 */
public enum LicenseStatus {
    NONE, VALID, TRIAL, EXPIRED, DISABLED, PENDING, OVER_USAGE_LIMIT, SEAT_MISSING;

    public boolean isValid() {
        return this == VALID || this == TRIAL;
    }

    /**
     * Same test as isValid; EXPIRED, DISABLED, PENDING, OVER_USAGE_LIMIT and SEAT_MISSING are all
     * inactive, like NONE.
     */
    public boolean isActive() {
        return isValid();
    }

    public boolean isTrial() {
        return this == TRIAL;
    }

    /**
     * License.isExpired and canSwitchToFree rely on this being true for EXPIRED only.
     */
    public boolean isExpired() {
        return this == EXPIRED;
    }

    public boolean isDisabled() {
        return this == DISABLED;
    }

    public boolean isPending() {
        return this == PENDING;
    }

    public boolean isOverUsageLimit() {
        return this == OVER_USAGE_LIMIT;
    }

    public boolean isSeatMissing() {
        return this == SEAT_MISSING;
    }
}
