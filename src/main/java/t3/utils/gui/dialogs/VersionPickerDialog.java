/*
 * Asks the user to pick a MongoDB server version from a fixed list when a feature needs one.
 * createDialogArea fills a read-only combo from VERSIONS and preselects the newest entry.
 * okPressed maps the chosen index back to a major.minor pair and builds a ServerVersion with patch
 * 0. getSelectedVersion returns that value afterwards, and returns null if OK was never pressed.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.ServerVersion;

/**
 * Asks for the MongoDB server version when it could not be read from the server.
 */
public class VersionPickerDialog extends BaseDialog {

    /**
     * Major and minor pairs in ascending order. The array index equals the combo item index, and
     * the last entry is preselected, so appending a newer version makes it the default.
     */
    private static final int[][] VERSIONS = {{2, 6}, {3, 0}, {3, 2}, {3, 4}, {3, 6}, {4, 0}, {4, 2}, {4, 4}, {5, 0},
        {6, 0}, {7, 0}, {8, 0}};

    private final String featureName;
    private Combo combo;
    private ServerVersion selectedVersion;

    public VersionPickerDialog(Shell parentShell, String featureName) {
        super(parentShell, false);
        this.featureName = featureName;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Server Version");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.WRAP).setText(featureName + " needs to know the version of the MongoDB server, which could not be "
                + "determined.\nPlease select the version of your server:");
        combo = new Combo(area, SWT.READ_ONLY);
        for (int[] version : VERSIONS) {
            combo.add(version[0] + "." + version[1]);
        }
        // Selecting the last entry up front means the read-only combo always has a selection, so
        // the index read in okPressed is not -1.
        combo.select(VERSIONS.length - 1);
        return area;
    }

    @Override
    protected void okPressed() {
        // Example: choosing "4.2" gives selection index 6, so VERSIONS[6] is {4, 2} and the
        // version becomes ServerVersion.of(4, 2, 0).
        int[] version = VERSIONS[combo.getSelectionIndex()];
        selectedVersion = ServerVersion.of(version[0], version[1], 0);
        // The version is stored before super.okPressed() closes the dialog, so it is already set
        // when open() returns.
        super.okPressed();
    }

    public ServerVersion getSelectedVersion() {
        return selectedVersion;
    }
}
