/*
 * Turns a license into the label row (an ImageItem with no image, a title and a description) shown
 * in LicenseDialog's tree. It is the labelling counterpart of LicenseControlFactory:
 * License.accept calls one visit method, which delegates to the matching create method, and the
 * caller casts the returned Object to ImageItem. Every method builds its result only from the
 * license passed in and a shared date formatter, so an instance holds no state and can be created
 * for each use. Dates are formatted in the medium localized style with an English locale, whatever
 * the platform default locale is.
 */
package t3.common.license.dialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.common.license.NoLicense;
import t3.common.license.account.AccountLicense;
import t3.common.license.free.FreeLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;
import t3.utils.ImageItem;

class LicenseLabelFactory implements LicenseVisitor {

    /**
     * DateTimeFormatter is immutable and thread-safe, so a single static instance is shared by all
     * calls.
     */
    private static final DateTimeFormatter dateFormatter =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH);

    public LicenseLabelFactory() {
    }

    /**
     * The title includes the edition's display string. The description reads "Expired" when the
     * status says expired, and otherwise gives the formatted expiry date.
     */
    public ImageItem createStandaloneItem(StandaloneLicense license) {
        String label = "Standalone License (" + license.getEdition().displayString() + ")";

        String description = license.getStatus().isExpired() ?
                "Expired" :
                "Valid until " + dateFormatter.format(license.getExpiryDate());

        return new ImageItem(null, label, description);
    }

    public ImageItem createAccountItem(AccountLicense registered) {
        String licenseLabel = "Nimbus Account License (\" + registered.getEdition() + \") \n";

        String licenseText = "";
        // Without an expiry date the description stays empty.
        if (registered.hasExpiryDate()) {
            licenseText = "Valid until " + dateFormatter.format(registered.getExpiryDate());
        }

        return new ImageItem(null, licenseLabel, licenseText);
    }

    /**
     * The "(extended)" suffix depends only on isExtended. The description checks the status in
     * order: disabled, then expired, then valid. The first match wins, and a status matching none
     * of them leaves the description empty.
     */
    public ImageItem createTrialItem(TrialLicense license) {
        String licenseLabel;
        if (license.isExtended()) {
            licenseLabel = "Full product trial (extended)";
        } else {
            licenseLabel = "Full product trial";
        }

        String licenseText = "";
        LicenseStatus status = license.getStatus();
        if (status.isDisabled()) {
            licenseText = "Disabled";
        } else if (status.isExpired()) {
            licenseText = "Expired";
        } else if (status.isValid()) {
            licenseText = "Valid until " + dateFormatter.format(license.getExpiryDate());
        }

        return new ImageItem(null, licenseLabel, licenseText);
    }

    public ImageItem createFreeItem(FreeLicense license) {
        String licenseLabel = "Free License";
        String licenseText = "";

        return new ImageItem(null, licenseLabel, licenseText);
    }

    public ImageItem createNoLicenseItem(NoLicense noLicense) {
        return new ImageItem(null, "No License", "");
    }

    /**
     * Compares against today's date on the local clock: a date before today gives "expired on
     * ...", and today or later gives "valid until ...".
     */
    private String describeExpiry(LocalDate date) {
        return date.isBefore(LocalDate.now()) ?
                "expired on " + dateFormatter.format(date) :
                "valid until " + dateFormatter.format(date);
    }

    @Override
    public Object visitNoLicense(NoLicense noLicense) {
        return createNoLicenseItem(noLicense);
    }

    @Override
    public Object visitFree(FreeLicense license) {
        return createFreeItem(license);
    }

    @Override
    public Object visitTrial(TrialLicense license) {
        return createTrialItem(license);
    }

    @Override
    public Object visitAccount(AccountLicense license) {
        return createAccountItem(license);
    }

    @Override
    public Object visitStandalone(StandaloneLicense license) {
        return createStandaloneItem(license);
    }

}
