/*
 * Takes a key from a multi-line box, filled by typing or from a chosen file, and checks it on OK
 * with StandaloneLicense.parse. After a successful write it asks AppInfo to reload the licence
 * before closing. An empty or unverified key, or a failed read or write, keeps the dialog open and
 * shows the reason in a red wrapping label under the box.
 */
package t3.common.license.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.common.license.standalone.StandaloneLicense;
import t3.utils.AppDirectories;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.BaseDialog;

/**
 * Imports a standalone licence key, pasted or read from a file. Only a key that verifies is saved
 * (as license.key in the settings folder); the dialog then closes with OK.
 */
public class LicenseImportDialog extends BaseDialog {

    private Text keyText;
    private Label errorLabel;

    public LicenseImportDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Import License Key");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        new Label(container, SWT.NONE).setText("Paste your license key below or load it from a file:");
        keyText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        // The hint gives the box an initial size of 450 by 120 pixels, and grab lets it grow with
        // the dialog.
        keyText.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(450, 120).build());
        Button load = new Button(container, SWT.PUSH);
        load.setText("Load from file...");
        load.addListener(SWT.Selection, event -> loadFile());
        errorLabel = new Label(container, SWT.WRAP);
        errorLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        errorLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        return container;
    }

    private void loadFile() {
        // FileDialog.open returns null when the user cancels, and the box is then left as it was.
        // Otherwise the trimmed file content replaces the box text.
        String file = new FileDialog(getShell(), SWT.OPEN).open();
        if (file != null) {
            try {
                keyText.setText(Files.readString(Path.of(file)).trim());
            } catch (IOException e) {
                showError("Cannot read " + file + ": " + e.getMessage());
            }
        }
    }

    private void showError(String message) {
        errorLabel.setText(message);
        // The layout is redone in depth so the wrapping label gets room for a longer message
        // instead of keeping its old size.
        errorLabel.getParent().layout(true, true);
    }

    @Override
    protected void okPressed() {
        // Trimming drops whitespace and line breaks around a pasted key. The empty test comes
        // first, so parse only sees a non-empty key; parse signals a key that fails as a licence
        // for which isNone is true.
        String key = keyText.getText().trim();
        if (key.isEmpty() || StandaloneLicense.parse(key).isNone()) {
            showError("This is not a valid license key.");
            return;
        }
        try {
            // The trimmed key is what is written, not the raw box text.
            Files.writeString(AppDirectories.getSettingsPath("license.key"), key);
        } catch (IOException e) {
            Logger.error(e, "Cannot save the license key");
            showError("Cannot save the license key: " + e.getMessage());
            return;
        }
        // The licence is refreshed before the dialog closes, so the imported key is in force when
        // the caller sees OK.
        AppInfo.refreshLicense();
        super.okPressed();
    }
}
