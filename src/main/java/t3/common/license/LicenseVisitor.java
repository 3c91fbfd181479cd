/*
 * Lets callers branch on the five licence kinds without instanceof: each License subclass's accept
 * calls the matching method and returns its result.
 */
package t3.common.license;

import t3.common.license.account.AccountLicense;
import t3.common.license.free.FreeLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;

/**
 * One method per kind of licence; see License.accept.
 */
public interface LicenseVisitor<T> {

    /**
     * Reached only with NoLicense.INSTANCE.
     */
    T visitNoLicense(NoLicense license);

    T visitFree(FreeLicense license);

    T visitTrial(TrialLicense license);

    T visitAccount(AccountLicense license);

    T visitStandalone(StandaloneLicense license);
}
