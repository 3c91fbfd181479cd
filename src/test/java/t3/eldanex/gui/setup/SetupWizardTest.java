package t3.eldanex.gui.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.AppHarness;
import t3.utils.settings.AppSettings;

/** J1: cancelling the setup wizard on an install that already had settings keeps them. */
class SetupWizardTest {

    @BeforeAll
    static void home() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @Test
    void cancelKeepsSettingsThatExistedBefore() {
        AppSettings.load();
        AppSettings.getInstance().setPageSize(200);
        AppSettings.getInstance().save();
        Display display = Display.getDefault();
        display.timerExec(300, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && shell.getText().endsWith("Let's get started!") && AppHarness.click(shell, "Cancel")) {
                        return;
                    }
                }
                display.timerExec(300, this);
            }
        });
        assertFalse(new SetupWizard().runSetupWizard());
        assertTrue(AppSettings.getInstance().hasSettings());
        AppSettings.load();
        assertEquals(200, AppSettings.getInstance().getPageSize());
    }
}
