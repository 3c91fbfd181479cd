/*
 * Runs the licence client in a temporary home against a local licence server on a free port,
 * reached through the license.server.url property. It checks that refreshing LicenseCheck, the
 * licence state in AppInfo, account sign-in and registration all end with nothing granted. start
 * sets both properties before any test runs, and stop clears the URL after the last one, so other
 * test classes do not inherit it.
 */
package t3.common.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.LicenseServerStandIn;
import t3.common.account.AccountSession;
import t3.common.account.ConnectionInfo;
import t3.common.license.account.LicenseCheck;
import t3.utils.AppInfo;
import t3.utils.Feature;

/**
 * Against the refusing licence server stand-in, the user stays without account licence, trial,
 * sign-in or registration.
 */
class LicenseServerRefusalTest {

    private static LicenseServerStandIn server;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // Port 0 gives the server a free port, and getUrl supplies the address that is then passed
        // on through the property.
        server = new LicenseServerStandIn(0);
        System.setProperty("license.server.url", server.getUrl());
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("license.server.url");
    }

    @Test
    void refusedCheckLeavesTheUserUnlicensed() {
        LicenseCheck check = LicenseCheck.getInstance();
        check.refresh();
        // A request count above zero shows that refresh really contacted the server and did not
        // decide without it.
        assertTrue(server.getRequestCount() > 0);
        assertTrue(check.getLicense().isNone());
        assertTrue(check.getTrialLicense().isNone());
        assertFalse(check.isValid());

        AppInfo.refreshLicense();
        assertFalse(AppInfo.getLicense().isTrial());
        assertFalse(AppInfo.getRemoteLicense().isActive());
        assertFalse(AppInfo.hasFeature(Feature.COLLECTION_TAB));
    }

    @Test
    void refusedSignInAndRegistrationFail() {
        AccountSession session = new AccountSession();
        // authenticate returns a future, so the refusal appears as an ExecutionException from get.
        // The 30 second limit makes a hang fail the test instead of blocking it.
        assertThrows(ExecutionException.class, () -> session.authenticate(new ConnectionInfo()).get(30, TimeUnit.SECONDS));
        assertNull(session.getAccount());
        // Registration reports the refusal by throwing IOException, not by returning a value.
        assertThrows(IOException.class, () -> LicenseCheck.getInstance().register("Ada", "Lovelace", "+1 555"));
        assertFalse(AppInfo.hasAccountRegistration());
    }
}
