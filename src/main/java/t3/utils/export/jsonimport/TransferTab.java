/*
 * Extends the file-import tab for BSON input labelled as an archive or folder, with kind "bson".
 * The archive checkbox, made in createOptions, decides which dialog choosePath opens. Its value is
 * stored in each RestoreEntry that createEntry makes, and load restores it together with the path.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;

import app.utils.connman.Connection3;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.export.entries.ImportEntry;
import t3.utils.export.entries.RestoreEntry;
import t3.utils.export.entries.SourceSpec;
import t3.utils.export.tabs.ExportWriter;
import t3.utils.export.tabs.FileImportTab;

/**
 * Restores a BSON dump (archive file or dump folder) into a server with mongorestore; a target
 * database (and collection) limits what is restored.
 */
public class TransferTab extends FileImportTab implements ExportWriter {

    private Button archive;

    public TransferTab(Composite parent, Connection3 connection, String database, String collection) {
        super(parent, connection, database, collection, "BSON archive or folder:");
    }

    public static TransferTab create(Composite parent, DTabItem tab, Connection3 connection, String database,
            String collection) {
        TransferTab transfer = new TransferTab(parent, connection, database, collection);
        tab.setText("BSON Import");
        // Only this factory sets the tab title and calls initialize, so callers use it instead of
        // the constructor.
        transfer.initialize();
        return transfer;
    }

    @Override
    protected void createOptions(Composite parent) {
        archive = new Button(parent, SWT.CHECK);
        archive.setText("The source is an archive file (not a dump folder)");
        // Checked by default, so a new source is taken as an archive file.
        archive.setSelection(true);
    }

    @Override
    protected String choosePath() {
        // The checkbox picks a file dialog or a folder dialog; either returns null when the user
        // cancels.
        return archive.getSelection() ? new FileDialog(getShell(), SWT.OPEN).open() : new DirectoryDialog(getShell()).open();
    }

    @Override
    protected ImportEntry createEntry(SourceSpec spec, String file) {
        // The flag is copied into the entry as a boolean, so toggling the checkbox later leaves
        // existing entries as they are.
        return new RestoreEntry(spec, file, archive.getSelection());
    }

    @Override
    protected void load(ImportEntry entry) {
        // Expects a RestoreEntry; any other ImportEntry makes the cast throw ClassCastException.
        path.setText(((RestoreEntry) entry).getPath());
        archive.setSelection(((RestoreEntry) entry).isArchive());
    }

    @Override
    protected String getKind() {
        return "bson";
    }
}
