/*
 * Turns a licence into a short label for the activity log by visiting its kind. The three kinds
 * without an edition give fixed words, while account and standalone licences give a prefix
 * followed by their edition.
 */
package t3.eldanex.mongodb.app;

import t3.common.license.LicenseVisitor;
import t3.common.license.NoLicense;
import t3.common.license.account.AccountLicense;
import t3.common.license.free.FreeLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;

/**
 * Names the kind of a licence for the activity log.
 */
class ShortcutEditDialog implements LicenseVisitor<String> {
  @Override
  public String visitNoLicense(NoLicense license) {
    return "none";
  }

  @Override
  public String visitFree(FreeLicense license) {
    return "free";
  }

  @Override
  public String visitTrial(TrialLicense license) {
    return "trial";
  }

  @Override
  public String visitAccount(AccountLicense license) {
    // The edition's enum constant name is lowercased with the default locale, so a constant FOO
    // becomes account-foo.
    return "account-" + license.getEdition().name().toLowerCase();
  }

  @Override
  public String visitStandalone(StandaloneLicense license) {
    return "standalone-" + license.getEdition().name().toLowerCase();
  }
}
