/*
 * A licence for the FREE edition whose status is always VALID. It sends visitors to visitFree and
 * answers true to isProductTrial.
 */
package t3.common.license.free;

import t3.common.license.License;
import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.utils.Edition;

/**
 * The Free edition.
 */
public class FreeLicense extends License {

    @Override
    public Edition getEdition() {
        return Edition.FREE;
    }

    @Override
    public LicenseStatus getStatus() {
        return LicenseStatus.VALID;
    }

    @Override
    public <T> T accept(LicenseVisitor<T> visitor) {
        return visitor.visitFree(this);
    }

    @Override
    public boolean isProductTrial() {
        return true;
    }
}
