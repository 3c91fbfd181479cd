/*
 * Lets the user edit the general export settings. The constructor takes a copy of the given
 * options, createDialogArea fills four controls from that copy, and okPressed writes the controls
 * back into it before closing. getOptions returns the copy, so a caller reads the edited values
 * from there after OK.
 */
package t3.utils.export.gui.incremental;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.ExportOptions;

/**
 * General export settings: folder and file name pattern of new file targets, a folder per
 * database, and whether incremental execution is offered.
 */
public class ExportOptionsDialog extends Dialog {

    private final ExportOptions options;
    /**
     * Only changes the wording of the hide check box, warning that hiding turns incremental
     * execution off for every unit.
     */
    private final boolean anyIncremental;
    private Text folder;
    private Text fileName;
    private Button databaseFolders;
    private Button hideIncremental;

    public ExportOptionsDialog(Shell shell, ExportOptions options, boolean anyIncremental) {
        super(shell);
        // The controls read and write only the object returned by copy(). Cancel skips okPressed,
        // so nothing is written back to it.
        this.options = options.copy();
        this.anyIncremental = anyIncremental;
    }

    public ExportOptions getOptions() {
        return options;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("General export settings");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // The three columns hold the label, the field and the Browse button. The file name field
        // spans the last two, and the hint and check boxes span all three.
        area.setLayout(LayoutBuilder.create().margins(10, 10).columns(3).build());
        new Label(area, SWT.NONE).setText("Target folder:");
        folder = new Text(area, SWT.BORDER);
        folder.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(350, SWT.DEFAULT).build());
        folder.setText(options.getTargetFolder());
        Button browse = new Button(area, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            DirectoryDialog dialog = new DirectoryDialog(getShell());
            dialog.setFilterPath(folder.getText());
            String path = dialog.open();
            // The directory dialog returns null when cancelled, so the field then keeps its text.
            if (path != null) {
                folder.setText(path);
            }
        });
        new Label(area, SWT.NONE).setText("File name:");
        fileName = new Text(area, SWT.BORDER);
        fileName.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        fileName.setText(options.getFileName());
        WidgetUtils.createWrappedLabel(area, "The file name may use ${connection}, ${database}, ${collection} and ${date}.")
                .setLayoutData(LayoutDataBuilder.create().span(3, 1).build());
        databaseFolders = new Button(area, SWT.CHECK);
        databaseFolders.setText("Put the files of each database in a folder of its own");
        // Boolean.TRUE.equals treats a missing or non-boolean entry as unchecked.
        databaseFolders.setSelection(Boolean.TRUE.equals(options.pathOptions.get(ExportOptions.DATABASE_FOLDERS)));
        databaseFolders.setLayoutData(LayoutDataBuilder.create().span(3, 1).build());
        hideIncremental = new Button(area, SWT.CHECK);
        hideIncremental.setText("Hide incremental execution" + (anyIncremental ? " (turns it off for every unit)" : ""));
        hideIncremental.setSelection(Boolean.TRUE.equals(options.formatOptions.get(ExportOptions.HIDE_INCREMENTAL)));
        hideIncremental.setLayoutData(LayoutDataBuilder.create().span(3, 1).build());
        return area;
    }

    @Override
    protected void okPressed() {
        // The folder is trimmed but may be stored empty.
        options.setDefaultPath(folder.getText().trim());
        // A blank file name falls back to ${collection}. For example, '  ' becomes ${collection},
        // while ' a ' is stored as 'a'.
        options.setDefaultFilePlaceholder(fileName.getText().trim().isEmpty() ? "${collection}" : fileName.getText().trim());
        options.pathOptions.put(ExportOptions.DATABASE_FOLDERS, databaseFolders.getSelection());
        options.formatOptions.put(ExportOptions.HIDE_INCREMENTAL, hideIncremental.getSelection());
        // The hide flag goes into both formatOptions and unitDefaults with the same value.
        options.unitDefaults.put(ExportOptions.HIDE_INCREMENTAL, hideIncremental.getSelection());
        super.okPressed();
    }
}
