/*
 * Opens the Add Database dialog without blocking, types "sales" into its first text field and
 * fires OK's Selection event. It then expects the OK return code, the typed value and a disposed
 * shell. Before any test, user.home points at a new temporary directory, so the real home
 * directory is neither read nor written.
 */
package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Add Database dialog, laid out with the layout builders, hands back the typed name on OK. */
class AddDatabaseDialogTest {

    @BeforeAll
    static void home() throws Exception {
        // The property stays set for the rest of the JVM run.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @Test
    void okReturnsTheTypedName() {
        Shell parent = new Shell(Display.getDefault());
        try {
            AddDatabaseDialog dialog = new AddDatabaseDialog(parent, "");
            // Without this, JFace's open() would run its own event loop and block until the dialog
            // closed.
            dialog.setBlockOnOpen(false);
            dialog.open();
            Shell shell = dialog.getShell();

            // A null text matches the first Text in depth-first order.
            find(shell, Text.class, null).setText("sales");
            find(shell, Button.class, IDialogConstants.OK_LABEL).notifyListeners(SWT.Selection, new Event());

            assertEquals(Window.OK, dialog.getReturnCode());
            assertEquals("sales", dialog.getValue());
            assertTrue(shell.isDisposed());
        } finally {
            // The parent shell is disposed even when an assertion fails.
            parent.dispose();
        }
    }

    private static <T extends Control> T find(Control control, Class<T> type, String text) {
        // A non-null text casts the control to Button, so text may only be given when searching
        // for Buttons.
        if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) {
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
