package t3.common.license;

import java.time.LocalDate;

import t3.utils.Edition;

/**
 * A licence of a given edition that is valid up to and including its expiry date; LocalDate.MAX
 * stands for no expiry.
 */
public abstract class ExpiringLicense extends License {

    private final Edition edition;
    private final LocalDate expiryDate;
    private final boolean project;

    protected ExpiringLicense(Edition edition, LocalDate expiryDate, boolean project) {
        this.edition = edition;
        this.expiryDate = expiryDate;
        this.project = project;
    }

    @Override
    public Edition getEdition() {
        return edition;
    }

    public LocalDate getExpiryDate() {
        return expiryDate;
    }

    public boolean hasExpiryDate() {
        return !LocalDate.MAX.equals(expiryDate);
    }

    /**
     * A short-term licence for a single project.
     */
    public boolean isProject() {
        return project;
    }

    protected boolean isPastExpiry() {
        return expiryDate.isBefore(LocalDate.now());
    }
}
