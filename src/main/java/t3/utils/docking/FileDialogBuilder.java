/*
 * Collects a title and file filters, then opens a native open dialog for one file or several. Both
 * open methods build the dialog through dialog(), and applyFilters is also used by the save-dialog
 * builder in this package.
 */
package t3.utils.docking;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.FileDialogFilters;

/**
 * Builds and opens a dialog that chooses files to open.
 */
public class FileDialogBuilder {

    private final Shell shell;
    private final String title;
    private FileDialogFilters[] filters = {};

    public FileDialogBuilder(Shell shell, String title) {
        this.shell = shell;
        this.title = title;
    }

    public FileDialogBuilder withFilters(FileDialogFilters... filters) {
        this.filters = filters;
        return this;
    }

    /** The chosen file, or null when the dialog was cancelled. */
    public File open() {
        String path = dialog(SWT.OPEN).open();
        return path == null ? null : new File(path);
    }

    /** The chosen files; empty when the dialog was cancelled. */
    public List<File> openMulti() {
        FileDialog dialog = dialog(SWT.OPEN | SWT.MULTI);
        List<File> files = new ArrayList<>();
        if (dialog.open() != null) {
            // getFileNames gives bare names, so each is joined to the folder the user ended in,
            // taken from getFilterPath.
            for (String name : dialog.getFileNames()) files.add(new File(dialog.getFilterPath(), name));
        }
        return files;
    }

    private FileDialog dialog(int style) {
        FileDialog dialog = new FileDialog(shell, style);
        dialog.setText(title);
        applyFilters(dialog, filters);
        return dialog;
    }

    static void applyFilters(FileDialog dialog, FileDialogFilters[] filters) {
        // Names and extensions go in parallel arrays indexed like the filters: two filters give
        // two-element arrays whose first entries belong to the first filter, and no filters give
        // empty arrays.
        String[] names = new String[filters.length];
        String[] extensions = new String[filters.length];
        for (int i = 0; i < filters.length; i++) {
            names[i] = filters[i].getName();
            extensions[i] = filters[i].getExtension();
        }
        dialog.setFilterNames(names);
        dialog.setFilterExtensions(extensions);
    }
}
