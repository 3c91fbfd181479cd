package t3.common.license.free;

import t3.common.license.License;
import t3.common.license.NoLicense;
import t3.utils.AppInfo;

/**
 * Grants the Free edition, the licence every user falls back to unless the build requires a
 * licence.
 */
public final class FreeLicenseManager {

    private static final FreeLicenseManager INSTANCE = new FreeLicenseManager();

    private FreeLicenseManager() {
    }

    public static FreeLicenseManager getInstance() {
        return INSTANCE;
    }

    public License getLicense() {
        return AppInfo.getInstance().isFreeEditionDisabled() ? NoLicense.INSTANCE : new FreeLicense();
    }
}
