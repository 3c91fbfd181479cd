package t3.eldanex.gui.documents;

import java.util.List;

import t3.utils.docsview.EditContext;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;

/**
 * Carries out the document and field changes asked for in a documents view, on the documents the
 * view shows.
 */
public interface DocumentEditHandler {

    /** A value edited in place; location is the column it was edited in. */
    void onFieldEdited(Field2 field, List fieldHierarchy, int location, String newText, FieldType dataType, Object value,
            EditContext contextType);

    void onFieldRenamed(Field2 field, String text);

    void onFieldValueChanged(Field2 field, FieldType dataType, Object value);

    void insertDocument();

    void editDocument();

    void deleteDocument();

    void duplicateDocument();

    void pasteDocuments();

    void addField();

    void removeField();

    void renameField();

    void editValue();

    void setNullValue();

    void duplicateField();

    void addArrayElement();

    /** Switches in-place editing of the view on or off. */
    void setEditMode(boolean value);

    /** While on, changed values are stored as new fields instead of replacing the selected one. */
    void setInsertMode(boolean value);

    void openUpdateDialog();

    void openDeleteDialog();
}
