package t3.common.license.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import standin.LicenseServerStandIn;
import t3.common.account.AccountSession;
import t3.common.account.ConnectionInfo;
import t3.common.license.License;
import t3.common.license.LicenseManager;
import t3.common.license.account.LicenseCheck;
import t3.common.license.free.FreeLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;
import t3.eldanex.gui.activation2.ActivationWizard;
import t3.utils.AppDirectories;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.gui.wizard.WizardDialog;

/**
 * My License and the login code dialog against the refusing licence server stand-in; the dialogs
 * are driven from timers on the UI thread.
 */
class LicenseDialogTest {

    private static final AtomicReference<Throwable> failure = new AtomicReference<>();
    private static LicenseServerStandIn server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        server = new LicenseServerStandIn(0);
        System.setProperty("license.server.url", server.getUrl());
        LicenseCheck.getInstance().refresh();
    }

    @BeforeEach
    void clearFailure() {
        failure.set(null);
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("license.server.url");
    }

    @Test
    void unlicensedUserSwitchesFromTrialToFree() throws Exception {
        Method force = AppInfo.class.getDeclaredMethod("setLicenseForTest", License.class);
        force.setAccessible(true);
        force.invoke(null, new TrialLicense(LocalDate.now().plusDays(10), false, false, false));
        assertTrue(AppInfo.hasFeature(Feature.DATA_MASKING));

        AtomicReference<String> shown = new AtomicReference<>("");
        whenShellOpens("My License", shell -> {
            shown.set(texts(shell));
            ((LicenseDialog) shell.getData()).activateTrial();
            shell.dispose();
        });
        LicenseDialog.show(null, false);

        assertNull(failure.get());
        assertTrue(shown.get().contains("not signed in"), shown.get());
        assertTrue(shown.get().contains("Sign in via browser"));
        assertTrue(AppInfo.getLicense() instanceof FreeLicense);
        assertTrue(new LicenseManager().isTrialPaused());
        assertFalse(AppInfo.hasFeature(Feature.DATA_MASKING));
        assertFalse(AppInfo.hasFeature(Feature.COLLECTION_TAB));
        assertTrue(AppInfo.hasFeature(Feature.INTELLISHELL));
    }

    @Test
    void refusedLoginCodeShowsTheErrorAndLeavesTheUserUnlicensed() {
        int requests = server.getRequestCount();
        AtomicBoolean errorShown = new AtomicBoolean();
        AtomicBoolean okEnabledAgain = new AtomicBoolean();
        whenShellOpens("My License", shell -> {
            press(find(shell, Button.class, "Sign in via browser"));
            whenShellOpens("Paste login code here", codeShell -> {
                find(codeShell, Text.class, null).setText("ABC-123");
                Button ok = find(codeShell, Button.class, IDialogConstants.OK_LABEL);
                press(ok);
                Label error = find(codeShell, Label.class, "Sorry, something went wrong");
                waitFor(error::getVisible, () -> {
                    errorShown.set(error.getVisible());
                    okEnabledAgain.set(ok.isEnabled());
                    codeShell.dispose();
                });
            });
            press(find(shell, Link.class, "paste a login code"));
            shell.dispose();
        });
        LicenseDialog.show(null, false);

        assertNull(failure.get());
        assertTrue(errorShown.get());
        assertTrue(okEnabledAgain.get());
        assertTrue(server.getRequestCount() > requests);
        assertNull(new AccountSession().getAccount());
        assertTrue(LicenseCheck.getInstance().getLicense().isNone());
        assertFalse(AppInfo.getRemoteLicense().isActive());
    }

    @Test
    void importedKeySignedWithAKeyGivenAtStartIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] payload = ("{\"edition\":\"ENTERPRISE\",\"expires\":\"" + LocalDate.now().plusDays(30) + "\"}").getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        String key = base64.encodeToString(payload) + "." + base64.encodeToString(signature.sign());
        System.setProperty("license.publicKey", base64.encodeToString(pair.getPublic().getEncoded()));

        AtomicReference<String> error = new AtomicReference<>("");
        whenShellOpens("My License", shell -> {
            whenShellOpens("Import License Key", importShell -> {
                find(importShell, Text.class, null).setText(key);
                press(find(importShell, Button.class, IDialogConstants.OK_LABEL));
                error.set(texts(importShell));
                importShell.dispose();
            });
            ((LicenseDialog) shell.getData()).importLicense();
            shell.dispose();
        });
        try {
            LicenseDialog.show(null, false);
        } finally {
            System.clearProperty("license.publicKey");
        }

        assertNull(failure.get());
        assertTrue(error.get().contains("This is not a valid license key."), error.get());
        assertFalse(Files.exists(AppDirectories.getSettingsPath("license.key")));
        assertFalse(new LicenseManager().getLicense() instanceof StandaloneLicense);
        assertFalse(AppInfo.hasFeature(Feature.COLLECTION_TAB));
    }

    @Test
    void personalDetailsSendTheDialCodeBeforeThePhoneNumber() throws Exception {
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> sent = new AtomicReference<>("{}");
        recorder.createContext("/v1/register", exchange -> {
            sent.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        recorder.start();
        System.setProperty("license.server.url", "http://127.0.0.1:" + recorder.getAddress().getPort());
        ActivationWizard wizard = new ActivationWizard(false);
        WizardDialog dialog = new WizardDialog(null, wizard);
        try {
            dialog.create();
            Combo countries = find(wizard.offlinePage.getControl(), Combo.class, null);
            countries.select(Arrays.asList(countries.getItems()).indexOf("+43 (Austria)"));
            find(countries.getParent().getParent(), Text.class, null).setText("30 1234567");
            wizard.offlinePage.onNext();
        } finally {
            dialog.close();
            recorder.stop(0);
            System.setProperty("license.server.url", server.getUrl());
        }

        assertEquals("+4330 1234567", JsonParser.parseString(sent.get()).getAsJsonObject().get("phone").getAsString());
    }

    @Test
    void emptyLoginCodeIsNotSent() {
        Shell parent = new Shell(Display.getDefault());
        try {
            LoginCodeDialog dialog = new LoginCodeDialog(parent, new ConnectionInfo());
            dialog.setBlockOnOpen(false);
            dialog.open();
            int requests = server.getRequestCount();
            find(dialog.getShell(), Text.class, null).setText("   ");
            press(find(dialog.getShell(), Button.class, IDialogConstants.OK_LABEL));
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end) {
                Display.getDefault().readAndDispatch();
            }
            assertFalse(dialog.getShell().isDisposed());
            assertTrue(find(dialog.getShell(), Button.class, IDialogConstants.OK_LABEL).isEnabled());
            assertEquals(requests, server.getRequestCount());
            dialog.close();
        } finally {
            parent.dispose();
        }
    }

    /** Runs the action once a shell with the title is open; a failure is kept and closes the shell. */
    private static void whenShellOpens(String title, Consumer<Shell> action) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 15_000;
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell shell : display.getShells()) {
                if (title.equals(shell.getText()) && shell.isVisible()) {
                    // Acts once the dialog runs its own event loop, not while its shell opens.
                    display.timerExec(200, () -> {
                        try {
                            action.accept(shell);
                        } catch (RuntimeException | Error e) {
                            failure.set(e);
                            shell.dispose();
                        }
                    });
                    return;
                }
            }
            if (System.currentTimeMillis() < end) {
                display.timerExec(100, poll[0]);
            } else {
                failure.set(new AssertionError(title + " did not open"));
                for (Shell shell : display.getShells()) shell.dispose();
            }
        };
        display.timerExec(100, poll[0]);
    }

    private static void waitFor(BooleanSupplier condition, Runnable then) {
        long end = System.currentTimeMillis() + 15_000;
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) then.run();
            else Display.getDefault().timerExec(100, poll[0]);
        };
        Display.getDefault().timerExec(100, poll[0]);
    }

    private static void press(Control control) {
        control.notifyListeners(SWT.Selection, new Event());
    }

    private static String texts(Control control) {
        StringBuilder all = new StringBuilder(textOf(control)).append('\n');
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) all.append(texts(child));
        }
        return all.toString();
    }

    private static String textOf(Control control) {
        return control instanceof Label ? ((Label) control).getText() : control instanceof Link ? ((Link) control).getText()
                : control instanceof Button ? ((Button) control).getText() : "";
    }

    private static <T extends Control> T find(Control control, Class<T> type, String text) {
        if (type.isInstance(control) && (text == null || textOf(control).contains(text))) {
            return type.cast(control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                T found = find(child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
