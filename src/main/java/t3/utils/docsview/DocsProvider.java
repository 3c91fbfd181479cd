package t3.utils.docsview;

import org.eclipse.swt.widgets.Menu;

/**
 * Content of a tab that shows documents in a DocumentsView: the main menus act on it.
 */
public interface DocsProvider {

    DocumentsView getDocumentsView();

    /** Fills the context menu of the documents view. */
    void fillMenu(Menu menu);

    boolean isEditable();

    default DocumentSelectionState getSelectionState() {
        return getDocumentsView().getSelectionState();
    }

    default void setViewMode(final ViewMode mode) {
        getDocumentsView().setViewType(mode.toType());
    }

    default boolean isTreeView() {
        return getDocumentsView().isTreeView();
    }

    default boolean isTableView() {
        return getDocumentsView().isTableView();
    }

    default boolean isJsonView() {
        return getDocumentsView().isJsonView();
    }

    /** True in the JSON view, where copying copies the selected text. */
    default boolean isTextMode() {
        return isJsonView();
    }

    /** True when the clipboard holds text that may be pasted as documents. */
    default boolean hasPendingPaste() {
        final Object contents = t3.utils.Clipboard.getContents();
        return contents instanceof String && ((String) contents).trim().matches("(?s)[\\[{].*");
    }

    default void stepIntoColumn() {
        getDocumentsView().stepIntoColumn();
    }

    default void stepIntoCell() {
        getDocumentsView().stepIntoCell();
    }

    default void stepOut() {
        getDocumentsView().stepOut();
    }

    default void refreshDocument() {
        getDocumentsView().refreshDocument();
    }
}
