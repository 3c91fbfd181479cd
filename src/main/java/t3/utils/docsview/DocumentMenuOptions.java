/*
 * Holds one flag per context-menu item, seeded from a DocumentSelectionState when constructed. A
 * tab may then switch single items off or on with the setters. The getters report an item as
 * enabled only when its own flag is set and the editable switch is on. Import and refactoring also
 * need collectionContext, which starts false, so both stay off until setCollectionContext(true) is
 * called.
 */
package t3.utils.docsview;

/**
 * The items a documents context menu offers. The results tab fills it from the selection, a tab
 * may switch items off, and the menu is then built from it.
 */
public class DocumentMenuOptions {

    boolean addDocument;
    boolean cloneDocument;
    boolean editDocument;
    boolean deleteDocument;
    boolean pasteDocuments;
    boolean editValue;
    boolean addField;
    boolean removeField;
    boolean renameField;
    boolean fieldType;
    boolean importDocuments;
    boolean nullValue;
    boolean addArrayElement;
    boolean removeArrayElement;
    /**
     * Left false by the constructor, so canImport and isRefactoringEnabled return false until a
     * caller sets it.
     */
    boolean refactoring;
    boolean collectionContext;
    /**
     * Starts true, so a fresh object offers what the selection allows; setEditable(false) turns
     * off every edit getter at once while the item flags keep their values.
     */
    boolean editable = true;
    private final DocumentSelectionState selection;

    /** Options that allow what the selection allows. */
    public DocumentMenuOptions(final DocumentSelectionState s) {
        selection = s;
        // The constructor keeps the selection so the hasSingleSelection and hasDocuments getters
        // can answer from it later.
        addDocument = s.canInsertDocument();
        cloneDocument = s.canEditDocument();
        editDocument = s.canEditDocument();
        // Delete covers one document and a multi-document selection: with two documents selected
        // in an editable top-level view, canDeleteDocument is false but canDeleteSelectedItems is
        // true, so delete is still offered.
        deleteDocument = s.canDeleteDocument() || s.canDeleteSelectedItems();
        pasteDocuments = s.canPaste();
        // Editing also covers a missing table cell whose value can be added.
        editValue = s.canEditValue() || s.canAddNewValue();
        // fieldType copies editValue and has no getter of its own; it only gates
        // isEditValueEnabled, so switching it off with setFieldTypeEnabled(false) also disables
        // value editing.
        fieldType = editValue;
        // Unlike editValue, null is offered only for values that exist, not for missing cells.
        nullValue = s.canEditValue();
        addField = s.canAddFieldValue() || s.canAddColumn();
        removeField = s.canRemoveField();
        renameField = s.canRenameField();
        addArrayElement = s.canAddElement();
        removeArrayElement = s.canRemoveElement();
        // Refactoring is on when either rename or remove is possible.
        refactoring = s.canRenameField() || s.canRemoveField();
        importDocuments = s.canImport();
    }

    public DocumentSelectionState getSelection() { return selection; }
    public boolean hasSingleSelection() { return selection.hasSingleDocument(); }
    public boolean hasDocuments() { return selection.hasSelectedDocuments(); }
    /**
     * Import needs three things at once: the import flag, a collection context and editability.
     */
    public boolean canImport() { return importDocuments && collectionContext && editable; }

    public boolean isAddDocumentEnabled() { return addDocument && editable; }
    public boolean isCloneDocumentEnabled() { return cloneDocument && editable; }
    public boolean isEditDocumentEnabled() { return editDocument && editable; }
    public boolean isDeleteDocumentEnabled() { return deleteDocument && editable; }
    public boolean isPasteDocumentsEnabled() { return pasteDocuments && editable; }
    /**
     * Both editValue and fieldType must hold, as well as editable.
     */
    public boolean isEditValueEnabled() { return editValue && fieldType && editable; }
    public boolean isAddFieldEnabled() { return addField && editable; }
    public boolean isRemoveFieldEnabled() { return removeField && editable; }
    public boolean isRenameFieldEnabled() { return renameField && editable; }
    public boolean isNullValueEnabled() { return nullValue && editable; }
    public boolean isAddArrayElementEnabled() { return addArrayElement && editable; }
    public boolean isRemoveArrayElementEnabled() { return removeArrayElement && editable; }
    public boolean isRefactoringEnabled() { return refactoring && collectionContext && editable; }

    public void setAddDocumentEnabled(final boolean enabled) { addDocument = enabled; }
    public void setCloneDocumentEnabled(final boolean enabled) { cloneDocument = enabled; }
    public void setEditDocumentEnabled(final boolean enabled) { editDocument = enabled; }
    public void setDeleteDocumentEnabled(final boolean enabled) { deleteDocument = enabled; }
    public void setPasteDocumentsEnabled(final boolean enabled) { pasteDocuments = enabled; }
    public void setEditValueEnabled(final boolean enabled) { editValue = enabled; }
    public void setAddFieldEnabled(final boolean enabled) { addField = enabled; }
    public void setRemoveFieldEnabled(final boolean enabled) { removeField = enabled; }
    public void setRenameFieldEnabled(final boolean enabled) { renameField = enabled; }
    public void setFieldTypeEnabled(final boolean enabled) { fieldType = enabled; }
    public void setImportEnabled(final boolean enabled) { importDocuments = enabled; }
    public void setNullValueEnabled(final boolean enabled) { nullValue = enabled; }
    public void setAddArrayElementEnabled(final boolean enabled) { addArrayElement = enabled; }
    public void setRemoveArrayElementEnabled(final boolean enabled) { removeArrayElement = enabled; }
    public void setRefactoringEnabled(final boolean enabled) { refactoring = enabled; }
    public void setCollectionContext(final boolean collection) { collectionContext = collection; }
    public void setEditable(final boolean enabled) { editable = enabled; }
}
