/*
 * Two license categories; PreferencesDialog maps trial licenses to the commercial one.
 */
package t3.utils.gui.preferences;

public enum LicenseType
{
    CommercialLicenseUser,
    NonCommercialLicenseUser
}
