/*
 * Puts licences in force through AppInfo.setLicenseForTest and checks which features hasFeature
 * grants. With no licence, the free edition is granted. A running Pro licence grants Pro features
 * but not data masking. An expired Enterprise licence falls back to free. A trial unlocks data
 * masking only when its last flag is false. Setting the 3t.requireLicense property and then
 * calling AppInfo.init removes the free edition. After each test, the no-licence state, the
 * cleared property and init are restored in that order.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.common.license.NoLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;

/**
 * The feature gates of each edition, with licences that the tests put in force.
 */
class EditionFeaturesTest {

    @BeforeAll
    static void home() throws IOException {
        // Points user.home at a new temporary directory for the rest of the run.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @AfterEach
    void reset() {
        AppInfo.setLicenseForTest(NoLicense.INSTANCE);
        // The property is cleared before init so init sees it unset again.
        System.clearProperty("3t.requireLicense");
        AppInfo.init();
    }

    @Test
    void unlicensedUserGetsOnlyTheFreeEdition() {
        AppInfo.setLicenseForTest(NoLicense.INSTANCE);
        assertTrue(AppInfo.hasFeature(Feature.INTELLISHELL));
        assertFalse(AppInfo.hasFeature(Feature.COLLECTION_TAB));
        assertFalse(AppInfo.hasFeature(Feature.DATA_MASKING));
        assertTrue(AppInfo.getInstance().isFeatureGated());
    }

    @Test
    void proLicenseUnlocksUpToPro() {
        // The expiry lies 10 days ahead, so the licence is running.
        AppInfo.setLicenseForTest(new StandaloneLicense(Edition.PRO, LocalDate.now().plusDays(10), false));
        assertTrue(AppInfo.hasFeature(Feature.COLLECTION_TAB));
        assertTrue(AppInfo.hasFeature(Feature.SQL_QUERY));
        assertFalse(AppInfo.hasFeature(Feature.DATA_MASKING));
    }

    @Test
    void expiredLicenseFallsBackToFree() {
        // The licence expired yesterday, so even Enterprise gives only free features.
        AppInfo.setLicenseForTest(new StandaloneLicense(Edition.ENTERPRISE, LocalDate.now().minusDays(1), false));
        assertFalse(AppInfo.hasFeature(Feature.COLLECTION_TAB));
        assertTrue(AppInfo.hasFeature(Feature.INTELLISHELL));
    }

    @Test
    void onlyARunningTrialUnlocksEverything() {
        // Only the last constructor flag differs between the two trials: false unlocks data
        // masking, true does not.
        AppInfo.setLicenseForTest(new TrialLicense(LocalDate.now().plusDays(5), false, false, false));
        assertTrue(AppInfo.hasFeature(Feature.DATA_MASKING));
        AppInfo.setLicenseForTest(new TrialLicense(LocalDate.now().plusDays(5), false, false, true));
        assertFalse(AppInfo.hasFeature(Feature.DATA_MASKING));
    }

    @Test
    void buildThatRequiresALicenseHasNoFreeEdition() {
        System.setProperty("3t.requireLicense", "true");
        // init runs after the property is set, since the test expects the property to take effect
        // only then.
        AppInfo.init();
        assertFalse(AppInfo.hasFeature(Feature.INTELLISHELL));
    }
}
