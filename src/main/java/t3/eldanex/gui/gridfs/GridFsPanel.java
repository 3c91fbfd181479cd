/*
 * Lists the files of one GridFS bucket in a table and changes them through the driver's bucket
 * API. The database and bucket names are set from outside before load is called, and every action
 * builds the bucket afresh from them. files is the viewer's input list, so load replaces its
 * contents and then refreshes the table. Each change goes through change, which shows any failure
 * and then reloads the list whether or not it succeeded. getFileActions tells callers which
 * actions the current selection allows.
 */
package t3.eldanex.gui.gridfs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.ToolBar;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import app.utils.connman.Connection3;
import t3.eldanex.gui.stats.ServerTab;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconName;

/**
 * The files of a GridFS bucket with their size, upload date and metadata; files are added, viewed,
 * saved to disk, renamed, given new metadata and removed.
 */
public class GridFsPanel extends ServerTab {

    private final TableViewer viewer;
    /**
     * This list is filled in place by load, and the table reads it directly as its input.
     */
    private final List<GridFSFile> files = new ArrayList<>();
    private String databaseName;
    private String bucketName;

    protected GridFsPanel(Composite parent, Connection3 connection) {
        super(parent, connection);
        ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(this);
        tool(bar, "Add file", IconName.Add, this::addFile);
        tool(bar, "View file", IconName.DocumentView, this::viewFile);
        tool(bar, "Save file to disk", IconName.Save, this::saveFile);
        tool(bar, "Rename file", IconName.Edit, this::renameFile);
        tool(bar, "Edit metadata", IconName.DocumentEdit, this::editMetadata);
        tool(bar, "Remove files", IconName.Delete, this::removeFile);
        tool(bar, "Refresh", IconName.Refresh, this::load);
        viewer = new TableViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        viewer.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        viewer.getTable().setHeaderVisible(true);
        String[] titles = {"File name", "Size", "Upload date", "Id", "Metadata"};
        for (int i = 0; i < titles.length; i++) {
            // A copy of i that the label lambda can capture.
            int column = i;
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText(titles[i]);
            // File name and metadata get 250 and the other columns 150, scaled for the display.
            col.getColumn().setWidth(WidgetUtils.scale(i == 0 || i == 4 ? 250 : 150));
            col.setLabelProvider(ColumnLabelProvider.createTextProvider(e -> text((GridFSFile) e, column)));
        }
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(files);
        viewer.addDoubleClickListener(e -> viewFile());
    }

    private static String text(GridFSFile file, int column) {
        return switch (column) {
            case 0 -> file.getFilename();
            case 1 -> String.valueOf(file.getLength());
            case 2 -> String.valueOf(file.getUploadDate());
            // An ObjectId _id is shown as the ObjectId itself; any other id is shown as its BSON
            // value.
            case 3 -> String.valueOf(file.getId().isObjectId() ? file.getObjectId() : file.getId());
            // Column 4 shows the metadata as JSON, or an empty string when the file has none.
            default -> file.getMetadata() == null ? "" : file.getMetadata().toJson();
        };
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /** The bucket, so the tab closes when the bucket's collections go. */
    @Override
    public String getDefaultCollectionName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    private GridFSBucket bucket() {
        return GridFSBuckets.create(getConnection().getDatabase(databaseName), bucketName);
    }

    public void load() {
        background("GridFS " + bucketName, () -> bucket().find().into(new ArrayList<>()), loaded -> {
            // The list is cleared first, so a reload replaces rows rather than adding to them.
            files.clear();
            files.addAll(loaded);
            viewer.refresh();
        });
    }

    private List<GridFSFile> selected() {
        return viewer.getStructuredSelection().toList();
    }

    public GridFsFileActions getFileActions() {
        GridFsFileActions actions = new GridFsFileActions();
        // View, rename, metadata editing and save need exactly one file; removal needs at least
        // one; adding keeps its default of true.
        boolean one = selected().size() == 1;
        actions.canViewFile = one;
        actions.canRenameFile = one;
        actions.canEditMetadata = one;
        actions.canSaveFile = one;
        actions.canRemoveFile = !selected().isEmpty();
        return actions;
    }

    /** Runs a change of the bucket, shows a failure and reloads the list. */
    private void change(String title, IoAction action) {
        try {
            action.run();
        } catch (IOException | RuntimeException e) {
            MessageDialogs.showError(getShell(), title, e);
        }
        // The list reloads after a failure too, so changes made before the failure show up.
        load();
    }

    private interface IoAction {
        void run() throws IOException;
    }

    public void addFile() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        if (dialog.open() != null) {
            change("Add File", () -> {
                for (String name : dialog.getFileNames()) {
                    // getFileNames gives names relative to the chosen folder, so each is joined
                    // with the filter path; the file is stored under its bare name.
                    try (InputStream in = new FileInputStream(Path.of(dialog.getFilterPath(), name).toFile())) {
                        // Each stream is closed by try-with-resources; a failure ends the loop
                        // with the earlier files already uploaded, and change reports it.
                        bucket().uploadFromStream(name, in);
                    }
                }
            });
        }
    }

    public void saveFile() {
        if (selected().size() != 1) {
            return;
        }
        GridFSFile file = selected().get(0);
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFileName(file.getFilename());
        // The dialog asks before overwriting an existing file.
        dialog.setOverwrite(true);
        String path = dialog.open();
        if (path != null) {
            change("Save File", () -> download(file, Path.of(path)));
        }
    }

    private void download(GridFSFile file, Path path) throws IOException {
        try (OutputStream out = new FileOutputStream(path.toFile())) {
            // The download is by id, so files that share a name are told apart.
            bucket().downloadToStream(file.getId(), out);
        }
    }

    /** Saves the file to a temporary folder and opens it with the program the system chooses. */
    public void viewFile() {
        if (selected().size() != 1) {
            return;
        }
        GridFSFile file = selected().get(0);
        change("View File", () -> {
            // Each view gets a new temporary folder and uses only the last part of the stored
            // name, e.g. reports/a.pdf becomes a.pdf in that folder.
            Path path = Files.createTempDirectory("gridfs").resolve(Path.of(file.getFilename()).getFileName());
            download(file, path);
            // The system opens the file with the program associated with its type.
            Program.launch(path.toString());
        });
    }

    public void renameFile() {
        if (selected().size() != 1) {
            return;
        }
        GridFSFile file = selected().get(0);
        InputDialog dialog = new InputDialog(getShell(), "Rename File", "New file name:", file.getFilename(),
                text -> text.isBlank() ? "Please enter a name." : null);
        if (dialog.open() == Window.OK) {
            // The typed name is trimmed; the validator has already refused blank text.
            change("Rename File", () -> bucket().rename(file.getId(), dialog.getValue().trim()));
        }
    }

    public void editMetadata() {
        if (selected().size() != 1) {
            return;
        }
        GridFSFile file = selected().get(0);
        InputDialog dialog = new InputDialog(getShell(), "Edit Metadata", "Metadata (JSON):",
                file.getMetadata() == null ? "{}" : file.getMetadata().toJson(), text -> {
                    try {
                        Document.parse(text);
                        return null;
                    } catch (RuntimeException e) {
                        return "Not a JSON document.";
                    }
                }) {
            @Override
            protected int getInputTextStyle() {
                return SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP;
            }
        };
        if (dialog.open() == Window.OK) {
            // The change is written straight to the bucket's files collection (bucket fs uses
            // fs.files) and sets metadata to the parsed document, replacing what was there.
            change("Edit Metadata", () -> getConnection().getDatabase(databaseName).getCollection(bucketName + ".files")
                    .updateOne(Filters.eq("_id", file.getId()), Updates.set("metadata", Document.parse(dialog.getValue()))));
        }
    }

    public void removeFile() {
        // The selection is taken before the confirm dialog. Each file is deleted by id, and a
        // failure stops at that file before the reload.
        List<GridFSFile> chosen = selected();
        if (!chosen.isEmpty() && MessageDialogs.confirm(getShell(), "Remove Files", "Remove " + chosen.size() + " file(s)?")) {
            change("Remove Files", () -> chosen.forEach(f -> bucket().delete(f.getId())));
        }
    }
}
