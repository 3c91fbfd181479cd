package t3.common.license.account;

import java.time.Duration;
import java.time.Instant;

/**
 * The licence server's permission to use the account licence offline until its expiry; it has to
 * be renewed by a licence check before then.
 */
public class UsageToken {

    private static final Duration WARNING_PERIOD = Duration.ofDays(7);

    private final Instant expiry;

    public UsageToken(Instant expiry) {
        this.expiry = expiry;
    }

    /**
     * Negative once the token has expired.
     */
    public Duration getTimeLeft() {
        return Duration.between(Instant.now(), expiry);
    }

    /**
     * True within a week of the expiry and after it.
     */
    public boolean isExpiringSoon() {
        return getTimeLeft().compareTo(WARNING_PERIOD) < 0;
    }
}
