package t3.utils.docking;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.FileDialogFilters;

/**
 * Builds and opens a dialog that chooses where to save a file.
 */
public class Alerts {

    private final Shell shell;
    private final String title;
    private FileDialogFilters[] filters = {};
    private String fileName;
    private String filterPath;
    private boolean confirmOverwrite = true;

    public Alerts(Shell shell, String title) {
        this.shell = shell;
        this.title = title;
    }

    public Alerts withFilters(FileDialogFilters... filters) {
        this.filters = filters;
        return this;
    }

    public Alerts fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** The folder the dialog starts in. */
    public Alerts filterPath(String filterPath) {
        this.filterPath = filterPath;
        return this;
    }

    /** Starts in the file's folder with its name; a null path changes nothing. */
    public Alerts withFilePath(String path) {
        if (path != null) {
            File file = new File(path);
            filterPath = file.getParent();
            fileName = file.getName();
        }
        return this;
    }

    public Alerts confirmOverwrite(boolean confirm) {
        this.confirmOverwrite = confirm;
        return this;
    }

    /** The chosen path, or null when the dialog was cancelled. */
    public String open() {
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText(title);
        FileDialogBuilder.applyFilters(dialog, filters);
        dialog.setFileName(fileName);
        dialog.setFilterPath(filterPath);
        dialog.setOverwrite(confirmOverwrite);
        return dialog.open();
    }
}
