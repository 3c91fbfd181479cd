package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.common.license.License;
import t3.common.license.NoLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;

/**
 * The feature gates of each edition, with licences that the tests put in force.
 */
class EditionFeaturesTest {

    @BeforeAll
    static void home() throws IOException {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @AfterEach
    void reset() {
        AppInfo.setLicenseForTest(NoLicense.INSTANCE);
        System.clearProperty("3t.requireLicense");
        System.clearProperty("license.publicKey");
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
        AppInfo.setLicenseForTest(new StandaloneLicense(Edition.PRO, LocalDate.now().plusDays(10), false));
        assertTrue(AppInfo.hasFeature(Feature.COLLECTION_TAB));
        assertTrue(AppInfo.hasFeature(Feature.SQL_QUERY));
        assertFalse(AppInfo.hasFeature(Feature.DATA_MASKING));
    }

    @Test
    void expiredLicenseFallsBackToFree() {
        AppInfo.setLicenseForTest(new StandaloneLicense(Edition.ENTERPRISE, LocalDate.now().minusDays(1), false));
        assertFalse(AppInfo.hasFeature(Feature.COLLECTION_TAB));
        assertTrue(AppInfo.hasFeature(Feature.INTELLISHELL));
    }

    @Test
    void onlyARunningTrialUnlocksEverything() {
        AppInfo.setLicenseForTest(new TrialLicense(LocalDate.now().plusDays(5), false, false, false));
        assertTrue(AppInfo.hasFeature(Feature.DATA_MASKING));
        AppInfo.setLicenseForTest(new TrialLicense(LocalDate.now().plusDays(5), false, false, true));
        assertFalse(AppInfo.hasFeature(Feature.DATA_MASKING));
    }

    @Test
    void buildThatRequiresALicenseHasNoFreeEdition() {
        System.setProperty("3t.requireLicense", "true");
        AppInfo.init();
        assertFalse(AppInfo.hasFeature(Feature.INTELLISHELL));
    }

    @Test
    void standaloneKeyMustBeSignedByTheConfiguredKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        JsonObject payload = new JsonObject();
        payload.addProperty("edition", "PRO");
        payload.addProperty("expires", LocalDate.now().plusDays(30).toString());
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(bytes);
        String key = Base64.getEncoder().encodeToString(bytes) + "." + Base64.getEncoder().encodeToString(signature.sign());

        assertTrue(StandaloneLicense.parse(key).isNone(), "no public key configured");
        System.setProperty("license.publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        License license = StandaloneLicense.parse(key);
        assertEquals(Edition.PRO, license.getEdition());
        assertTrue(license.isActive());
        payload.addProperty("edition", "ENTERPRISE");
        String forged = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + key.substring(key.indexOf('.'));
        assertTrue(StandaloneLicense.parse(forged).isNone());
    }
}
