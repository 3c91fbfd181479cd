/*
 * Builds the account licence from the server's JSON answer and turns absent fields into defaults.
 * No seatEdition gives edition FREE and a null seat edition, no validUntil gives no expiry, no
 * status gives NONE, and missing flags give false. The status turns to EXPIRED once the expiry
 * date has passed, whatever the server said.
 */
package t3.common.license.account;

import static t3.common.license.account.LicenseCheck.flag;
import static t3.common.license.account.LicenseCheck.text;

import com.google.gson.JsonObject;

import java.time.LocalDate;

import t3.common.license.ExpiringLicense;
import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.utils.Edition;

/**
 * The licence that the licence/account server assigns to the signed-in account, built from its
 * answer: licenseId, seatEdition, validUntil (absent: perpetual), status, nonCommercial, project
 * and subscription.
 */
public class AccountLicense extends ExpiringLicense {

    private final String licenseId;
    private final Edition seatEdition;
    private final LicenseStatus status;
    private final boolean nonCommercial;
    private final boolean activeSubscription;
    private final boolean registered;

    AccountLicense(JsonObject answer, boolean registered) {
        // Values must match exactly: an unknown edition or status name throws
        // IllegalArgumentException, and a validUntil not in ISO-8601 form (yyyy-MM-dd) throws
        // DateTimeParseException.
        super(text(answer, "seatEdition") == null ? Edition.FREE : Edition.valueOf(text(answer, "seatEdition")),
                text(answer, "validUntil") == null ? LocalDate.MAX : LocalDate.parse(text(answer, "validUntil")),
                flag(answer, "project"));
        this.licenseId = text(answer, "licenseId");
        // Kept separately so that a missing seat reads as null even though the licence edition
        // falls back to FREE.
        this.seatEdition = text(answer, "seatEdition") == null ? null : getEdition();
        this.status = text(answer, "status") == null ? LicenseStatus.NONE : LicenseStatus.valueOf(text(answer, "status"));
        this.nonCommercial = flag(answer, "nonCommercial");
        this.activeSubscription = flag(answer, "subscription");
        this.registered = registered;
    }

    @Override
    public LicenseStatus getStatus() {
        // isPastExpiry is strict, so on the expiry day itself the server status still applies;
        // from the next day this returns EXPIRED.
        return isPastExpiry() ? LicenseStatus.EXPIRED : status;
    }

    @Override
    public <T> T accept(LicenseVisitor<T> visitor) {
        return visitor.visitAccount(this);
    }

    @Override
    public String getName() {
        // Appends the licence id, which shows as null when the answer had none.
        return super.getName() + " " + licenseId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    /**
     * The edition of the seat assigned to the user, or null without a seat.
     */
    public Edition getSeatEdition() {
        return seatEdition;
    }

    public boolean isNonCommercial() {
        return nonCommercial;
    }

    @Override
    public boolean isCommercial() {
        // The non-commercial flag can turn an otherwise commercial edition non-commercial, but it
        // cannot make a Free one commercial.
        return super.isCommercial() && !nonCommercial;
    }

    public boolean hasActiveSubscription() {
        return activeSubscription;
    }

    @Override
    public boolean isRegistered() {
        // Taken from the caller, not from the server's answer.
        return registered;
    }
}
