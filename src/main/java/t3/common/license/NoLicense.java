/*
 * Represents having no licence, as a single shared object.
 */
package t3.common.license;

import t3.utils.Edition;

/**
 * The absence of any licence.
 */
public final class NoLicense extends License {

    public static final NoLicense INSTANCE = new NoLicense();

    /**
     * The private constructor keeps INSTANCE the only object, so callers may compare with it.
     */
    private NoLicense() {
    }

    @Override
    public Edition getEdition() {
        // Reports FREE so isFree is true, while status NONE keeps isActive false.
        return Edition.FREE;
    }

    @Override
    public LicenseStatus getStatus() {
        return LicenseStatus.NONE;
    }

    @Override
    public <T> T accept(LicenseVisitor<T> visitor) {
        return visitor.visitNoLicense(this);
    }

    @Override
    public boolean isNone() {
        // LicenseManager skips licences for which this is true when it falls back.
        return true;
    }
}
