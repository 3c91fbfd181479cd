/*
 * Carries out the tab's document and field edits against its MongoDB collection. Each action reads
 * the selection from the tab's DocumentsView and asks the user through a dialog where needed. Most
 * writes then run inside change, which refreshes the tab on success or shows the error. Documents
 * are matched by _id and fields by dotted path, and array elements are removed by writing back the
 * whole parent array. The inserting flag, set by setInsertMode, makes onFieldEdited parse the
 * typed text as JSON. Deletions that keep history go through DeletionWorker, which refreshes the
 * tab on the UI thread once it completes.
 */
package t3.utils.collectionview;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import app.deletion.DeletionWorker;
import t3.eldanex.gui.documents.DocumentEditHandler;
import t3.utils.Clipboard;
import t3.utils.DocumentFormatter;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DeleteHistoryDialog;
import t3.utils.docsview.DocumentsView;
import t3.utils.docsview.EditContext;
import t3.utils.document.Document2;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jsoneditor.JsonEditorDialog;

/**
 * Carries out the document and field changes of a collection tab on its collection, then shows
 * the page again. Documents are found by their _id; fields by their path, with array elements
 * by index.
 */
class DocumentActions implements DocumentEditHandler {

    /**
     * The owning tab, which supplies the connection, the database and collection names, the shell
     * and the view, and is refreshed after each change.
     */
    private final AbstractResultsTab tab;
    /**
     * Set through setInsertMode; while true, onFieldEdited parses the edited text as JSON instead
     * of storing the value it was given.
     */
    private boolean inserting;

    DocumentActions(final AbstractResultsTab tab) {
        this.tab = tab;
    }

    private Shell shell() {
        return tab.getShell();
    }

    private DocumentsView view() {
        return tab.docsViewer;
    }

    /**
     * Resolved again on every call from the tab's current connection and names, so each write goes
     * to the collection the tab names at that moment.
     */
    private MongoCollection<Document> collection() {
        return tab.getConnection().getDatabase(tab.databaseName).getCollection(tab.collectionName);
    }

    /**
     * Builds an {_id: ...} filter from the document the view reports for this field, so a field
     * update targets the document that holds the field.
     */
    private Document idOf(final Field2 field) {
        return new Document("_id", view().getDocument(field).get("_id"));
    }

    /**
     * Prefix for a sibling path: empty when the parent is a top-level document, otherwise the
     * parent path plus a dot; for example, parent a.b gives a.b., so renaming child c to d yields
     * a.b.d.
     */
    private static String parentPath(final Field2 field) {
        return field.getParent() instanceof Document2 ? "" : field.getParent().getPath() + ".";
    }

    /** Runs the change and shows the page again; a failure is shown to the user. */
    private void change(final String title, final Runnable change) {
        // Only RuntimeException is caught; when the write fails, the refresh is skipped and the
        // page keeps showing the earlier results.
        try {
            change.run();
            tab.refresh();
        } catch (RuntimeException e) {
            MessageDialogs.showError(shell(), title, e);
        }
    }

    /**
     * $set on the field's full path; for an array element the path ends in its index, for example
     * tags.2, which MongoDB treats as that position.
     */
    private void set(final Field2 field, final Object value) {
        change("Edit Value", () -> collection().updateOne(idOf(field), new Document("$set", new Document(field.getPath(), value))));
    }

    @Override
    public void onFieldEdited(final Field2 field, final List fieldHierarchy, final int location, final String newText,
            final FieldType dataType, final Object value, final EditContext contextType) {
        // By default the value supplied by the view is stored unchanged.
        Object stored = value;
        if (inserting) {
            try {
                // Wrapping the text as the value of v lets Document.parse read any JSON value, not
                // only objects; for example, the text 42 parses as {"v": 42} and stores the
                // integer 42.
                stored = Document.parse("{\"v\": " + newText + "}").get("v");
            } catch (RuntimeException e) {
                // Text that is not valid JSON, such as hello without quotes, is stored as a plain
                // string.
                stored = newText;
            }
        }
        set(field, stored);
    }

    @Override
    public void onFieldRenamed(final Field2 field, final String text) {
        // $rename keeps the field under the same parent and changes only its last path segment.
        change("Rename Field", () -> collection().updateOne(idOf(field),
                new Document("$rename", new Document(field.getPath(), parentPath(field) + text))));
    }

    @Override
    public void onFieldValueChanged(final Field2 field, final FieldType dataType, final Object value) {
        set(field, value);
    }

    /** Shows the JSON in an editor and returns the document entered, or null when cancelled. */
    private Document editJson(final String title, final String okText, final String json) {
        final JsonEditorDialog dialog = new JsonEditorDialog(shell(), 0, 0);
        dialog.setTitle(title);
        dialog.setOkButtonText(okText);
        dialog.setContent(json);
        // Any result other than OK, including closing the window, counts as a cancel.
        if (dialog.open() != Window.OK) {
            return null;
        }
        try {
            // Invalid JSON shows an error and returns null, so callers treat it like a cancel and
            // write nothing.
            return Document.parse(dialog.getContent());
        } catch (RuntimeException e) {
            MessageDialogs.showError(shell(), title, "Invalid JSON: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void insertDocument() {
        // The editor starts with an empty object spread over three lines.
        final Document document = editJson("Insert Document", "Add Document", "{\n    \n}");
        if (document != null) {
            change("Insert Document", () -> collection().insertOne(document));
        }
    }

    @Override
    public void editDocument() {
        final List<Document> selected = view().getSelectedDocuments();
        // Editing needs exactly one selected document; with zero or several selected, nothing
        // happens.
        if (selected.size() != 1) {
            return;
        }
        // The results may hold a projection, so the whole document is read before it is edited.
        final Object id = selected.get(0).get("_id");
        final Document stored = collection().find(new Document("_id", id)).first();
        // If the document can no longer be found by its _id, the selected copy is shown instead.
        final Document document = editJson("Edit Document", "Update", DocumentFormatter.toJson(stored != null ? stored : selected.get(0)));
        if (document != null) {
            // replaceOne uses the original _id as its filter, so the entered document replaces the
            // stored one as a whole, and any field left out of the JSON is removed.
            change("Edit Document", () -> collection().replaceOne(new Document("_id", id), document));
        }
    }

    /**
     * Asks before deleting and offers to keep the deleted documents in the collection history;
     * kept documents are deleted by a DeletionWorker, which stores them first.
     */
    private void delete(final Document filter, final boolean many, final String what) {
        final DeleteHistoryDialog dialog = new DeleteHistoryDialog(shell(), "Delete", "Delete " + what + "?",
                new String[] {"Delete", "Cancel"}, Optional.of(tab.getConnection().getConfig().historySetting));
        // Index 0 is the Delete button; Cancel or any other result stops here.
        if (dialog.open() != 0) {
            return;
        }
        if (dialog.shouldRecordHistory()) {
            // For a single delete the first match is read, so the worker gets a filter on that
            // document's _id; if nothing matches, nothing happens.
            final Document first = many ? null : collection().find(filter).first();
            if (!many && first == null) {
                return;
            }
            final Document stage = many ? filter : new Document("_id", first.get("_id"));
            // The worker completes asynchronously; whether it succeeds or fails, the refresh is
            // posted to the UI thread.
            new DeletionWorker().startDeletion(stage, tab.getConnection(), tab.databaseName, tab.collectionName)
                    .whenComplete((result, error) -> WidgetUtils.asyncExec(() -> {
                        // The tab may have been closed while the deletion ran.
                        if (!tab.isDisposed()) {
                            tab.refresh();
                        }
                    }));
        } else {
            // Without history the delete runs directly and refreshes through change.
            change("Delete", () -> {
                if (many) {
                    collection().deleteMany(filter);
                } else {
                    collection().deleteOne(filter);
                }
            });
        }
    }

    @Override
    public void deleteDocument() {
        // The _ids of all selected documents go into one $in filter, so a multi-selection is
        // removed by a single deleteMany; for example, three selected documents give the prompt
        // Delete 3 documents?.
        final List<Object> ids = view().getSelectedDocuments().stream().map(d -> d.get("_id")).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            delete(new Document("_id", new Document("$in", ids)), true, ids.size() == 1 ? "the selected document" : ids.size() + " documents");
        }
    }

    @Override
    public void duplicateDocument() {
        final List<Document> selected = view().getSelectedDocuments();
        if (selected.size() == 1) {
            // A copy of the selected document without _id, so insertOne gives it a new _id.
            final Document copy = new Document(selected.get(0));
            copy.remove("_id");
            change("Duplicate Document", () -> collection().insertOne(copy));
        }
    }

    /** Inserts the documents on the clipboard: one JSON document, or an array of them. */
    @Override
    public void pasteDocuments() {
        final Object contents = Clipboard.getContents();
        // Clipboard contents that are not text are ignored without a message.
        if (!(contents instanceof String)) {
            return;
        }
        final List<Document> documents = new ArrayList<>();
        try {
            // Wrapping the text in v accepts both an object and an array: {"a":1} gives one
            // document, and [{"a":1},{"a":2}] gives two.
            final Object parsed = Document.parse("{\"v\": " + contents + "}").get("v");
            for (final Object d : parsed instanceof List ? (List<?>) parsed : List.of(parsed)) {
                // An element that is not a document, such as a number in the array, throws
                // ClassCastException and is reported like unparseable text.
                documents.add((Document) d);
            }
        } catch (RuntimeException e) {
            MessageDialogs.showError(shell(), "Paste Documents", "The clipboard holds no JSON documents.");
            return;
        }
        // An empty array inserts nothing.
        if (!documents.isEmpty()) {
            change("Paste Documents", () -> collection().insertMany(documents));
        }
    }

    /**
     * Adds a field to the selected embedded document, or to each selected document when a
     * document or a table cell is selected.
     */
    @Override
    public void addField() {
        final Field2 selected = view().getSelectedField();
        // A selected embedded document, not a top-level one, receives the new field under its own
        // path; in every other case the field is added at the top level.
        final boolean nested = selected != null && !(selected instanceof Document2) && selected.getType() == FieldType.DOCUMENT;
        final ValueDialog dialog = new ValueDialog(shell(), "Add Field", "", FieldType.STRING, null);
        if (dialog.open() != Window.OK) {
            return;
        }
        // For example, with embedded field address selected and the name city entered, the path is
        // address.city; without such a selection it is just city.
        final String path = (nested ? selected.getPath() + "." : "") + dialog.getName();
        final List<Object> ids = view().getSelectedDocuments().stream().map(d -> d.get("_id")).collect(Collectors.toList());
        // Applied to all selected documents by _id; with none selected, the $in list is empty and
        // nothing matches.
        change("Add Field", () -> collection().updateMany(new Document("_id", new Document("$in", ids)),
                new Document("$set", new Document(path, dialog.getValue()))));
    }

    @Override
    public void removeField() {
        final Field2 field = view().getSelectedField();
        // Nothing happens without a selected field, or when a whole document is selected.
        if (field == null || field instanceof Document2) {
            return;
        }
        if (!MessageDialogs.confirm(shell(), "Remove", "Remove " + field.getPath() + "?")) {
            return;
        }
        if (field.parentIsArray()) {
            // An array element is removed by writing the parent array back without it, because
            // $unset on an index only sets that element to null; for example, removing element 1
            // of [a, b, c] stores [a, c].
            final List<Object> elements = new ArrayList<>((List<?>) view().getValue(field.getParent()));
            elements.remove(Integer.parseInt(field.getName()));
            set(field.getParent(), elements);
        } else {
            // $unset ignores the value it is given, so the empty string only fills the required
            // slot.
            change("Remove Field", () -> collection().updateOne(idOf(field), new Document("$unset", new Document(field.getPath(), ""))));
        }
    }

    @Override
    public void renameField() {
        final Field2 field = view().getSelectedField();
        if (field == null || field instanceof Document2) {
            return;
        }
        // Rejects blank names, names with a dot, which would form a nested path, and names
        // starting with $, which MongoDB reserves for operators.
        final InputDialog dialog = new InputDialog(shell(), "Rename Field", "New name of " + field.getPath() + ":", field.getName(),
                text -> text.isBlank() || text.contains(".") || text.startsWith("$") ? "Not a valid field name" : null);
        if (dialog.open() == Window.OK) {
            // The name is trimmed, so surrounding spaces are dropped before the rename.
            onFieldRenamed(field, dialog.getValue().trim());
        }
    }

    @Override
    public void editValue() {
        final Field2 field = view().getSelectedField();
        if (field == null || field instanceof Document2) {
            return;
        }
        // A field that is not among its parent's children has no stored value, so the dialog opens
        // without one.
        final boolean missing = !field.getParent().getChildren().contains(field);
        final ValueDialog dialog = new ValueDialog(shell(), "Edit Value / Type of " + field.getPath(), null, field.getType(),
                missing ? null : view().getValue(field));
        if (dialog.open() == Window.OK) {
            // onFieldValueChanged writes only the value; the dataType argument does not reach the
            // update.
            onFieldValueChanged(field, field.getType(), dialog.getValue());
        }
    }

    @Override
    public void setNullValue() {
        final Field2 field = view().getSelectedField();
        // Stores an explicit null instead of removing the field.
        if (field != null && !(field instanceof Document2)) {
            set(field, null);
        }
    }

    @Override
    public void duplicateField() {
        final Field2 field = view().getSelectedField();
        // Array elements are skipped, since a named copy has no place inside an array.
        if (field == null || field instanceof Document2 || field.parentIsArray()) {
            return;
        }
        final InputDialog dialog = new InputDialog(shell(), "Duplicate Field", "Name of the copy:", field.getName() + "_copy",
                text -> text.isBlank() || text.contains(".") || text.startsWith("$") ? "Not a valid field name" : null);
        if (dialog.open() == Window.OK) {
            // The value is read from the view once the dialog is confirmed and written beside the
            // original; for example, a.b copied as b_copy becomes a.b_copy.
            final Object value = view().getValue(field);
            change("Duplicate Field", () -> collection().updateOne(idOf(field),
                    new Document("$set", new Document(parentPath(field) + dialog.getValue().trim(), value))));
        }
    }

    @Override
    public void addArrayElement() {
        final Field2 selected = view().getSelectedField();
        if (selected == null || selected instanceof Document2) {
            return;
        }
        // With an array selected, the element is appended to it; otherwise it goes to the selected
        // field's parent, so selecting tags.0 pushes onto tags.
        final Field2 array = selected.getType() == FieldType.ARRAY ? selected : selected.getParent();
        final ValueDialog dialog = new ValueDialog(shell(), "Add Element to " + array.getPath(), null, FieldType.STRING, null);
        if (dialog.open() == Window.OK) {
            change("Add Element", () -> collection().updateOne(idOf(array), new Document("$push", new Document(array.getPath(), dialog.getValue()))));
        }
    }

    @Override
    public void setEditMode(final boolean value) {
        // The edit mode is stored on the tab, and the tab's controls are then updated to match it.
        tab.editing = value;
        tab.updateControlsEnabled();
    }

    @Override
    public void setInsertMode(final boolean value) {
        // Only onFieldEdited reads this flag.
        inserting = value;
    }

    @Override
    public void openUpdateDialog() {
        // true makes this an update dialog; openDeleteDialog passes false for the same dialog.
        final ModifyDialog dialog = new ModifyDialog(shell(), true, tab.getQueryBase());
        if (dialog.open() == Window.OK) {
            change("Update Documents", () -> {
                // The dialog's multi choice selects updateMany or updateOne; the modified count
                // leaves out matched documents that did not change.
                final UpdateResult result = dialog.isMulti() ? collection().updateMany(dialog.getFilter(), dialog.getChanges())
                        : collection().updateOne(dialog.getFilter(), dialog.getChanges());
                tab.showStatus(result.getModifiedCount() + " documents updated", false, false);
            });
        }
    }

    @Override
    public void openDeleteDialog() {
        final ModifyDialog dialog = new ModifyDialog(shell(), false, tab.getQueryBase());
        if (dialog.open() == Window.OK) {
            // A single delete removes only the first match; the filter still passes through
            // delete, which asks again and offers to keep history.
            delete(dialog.getFilter(), dialog.isMulti(), dialog.isMulti() ? "all documents matching the filter" : "the first document matching the filter");
        }
    }
}
