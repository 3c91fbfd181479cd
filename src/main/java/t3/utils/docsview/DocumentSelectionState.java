/*
 * Answers, through query methods, what the current documents selection allows. Its package-private
 * flags are written directly by DocumentsView.getSelectionState. Several queries combine flags:
 * the collection flag gates document editing, pasting, inserting, importing and refreshing.
 */
package t3.utils.docsview;

/**
 * What the selection of a documents view allows, read by the Document, Edit, Collection and View
 * menus. The flags are set by the view that builds the state.
 */
public class DocumentSelectionState {

    /**
     * Every flag starts false; the constructor ignores its argument, so a new state allows nothing
     * until its flags are set.
     */
    boolean singleDocument;
    boolean documents;
    boolean singleValue;
    boolean items;
    boolean editValue;
    boolean addNewValue;
    boolean removeField;
    boolean removeElement;
    boolean renameField;
    boolean addFieldValue;
    boolean addElement;
    boolean addColumn;
    /**
     * Set by DocumentsView only when the view is editable and shows the top level of the
     * documents, not a stepped-into level.
     */
    boolean collection;
    boolean stepIntoColumn;
    boolean stepIntoCell;
    boolean stepOut;

    /** A state with nothing selected, used when there is no documents view. */
    public DocumentSelectionState(final boolean empty) {
    }

    public boolean hasSingleDocument() { return singleDocument; }
    public boolean hasSelectedDocuments() { return documents; }
    public boolean hasSingleValue() { return singleValue; }
    public boolean hasSelectedItems() { return items; }
    /**
     * Viewing needs only a single document, not an editable collection.
     */
    public boolean canViewDocument() { return singleDocument; }
    public boolean canEditDocument() { return singleDocument && collection; }
    public boolean canDeleteDocument() { return singleDocument && collection; }
    /**
     * Needs several documents; a single document goes through canDeleteDocument instead, so at
     * most one of the two delete queries is true.
     */
    public boolean canDeleteSelectedItems() { return documents && !singleDocument && collection; }
    public boolean canEditValue() { return editValue; }
    public boolean canAddNewValue() { return addNewValue; }
    public boolean canRemoveField() { return removeField; }
    public boolean canRemoveElement() { return removeElement; }
    public boolean canRenameField() { return renameField; }
    public boolean canAddFieldValue() { return addFieldValue; }
    public boolean canAddElement() { return addElement; }
    public boolean canAddColumn() { return addColumn; }
    public boolean canPaste() { return collection; }
    public boolean canInsertDocument() { return collection; }
    public boolean canEditDocuments() { return collection; }
    /**
     * Export is allowed with any selected documents or in an editable top-level collection, even
     * with nothing selected.
     */
    public boolean canExport() { return documents || collection; }
    public boolean canImport() { return collection; }
    public boolean canStepIntoColumn() { return stepIntoColumn; }
    public boolean canStepIntoCell() { return stepIntoCell; }
    public boolean canStepOut() { return stepOut; }
    public boolean canRefreshDocument() { return singleDocument && collection; }
}
