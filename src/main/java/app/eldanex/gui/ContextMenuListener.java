/*
 * Menu listener that recomputes a context menu's enabled states and labels each time it opens, and
 * clears accelerators when it closes. When the connection tree is empty, every item except the
 * first is disabled. Otherwise all items are re-enabled first. The copy and paste items are then
 * narrowed using the document host's docs provider, that provider's selection state, and the
 * host's tab support. The listener holds only the items it adjusts; the rest of the menu is
 * reached through MainMenuBuilder's static helpers.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.tabs.TabSupport;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.docsview.DocsProvider;
import t3.utils.docsview.DocumentSelectionState;
import t3.utils.gui.AcceleratorMenuItem;

class ContextMenuListener extends MenuAdapter {
    final MainMenuBuilder outer;

    /**
     * This item is left enabled when the tree is empty, and it keeps its accelerator when the menu
     * hides.
     */
    final AcceleratorMenuItem firstItemHolder;

    final MenuItem copyTextItem;

    final MenuItem copyValueItem;

    final MenuItem copyFieldItem;

    final MenuItem copyPathItem;

    final MenuItem copyDocumentItem;

    final MenuItem pasteDocumentsItem;

    final Menu menu;

    ContextMenuListener(MainMenuBuilder hk, Menu m, AcceleratorMenuItem a_, MenuItem copyTextItem2, MenuItem copyValueItem2, MenuItem copyFieldItem2, MenuItem copyPathItem2, MenuItem copyDocumentItem2, MenuItem pasteDocumentsItem2) {
        outer = hk;
        menu = m;
        firstItemHolder = a_;
        copyTextItem = copyTextItem2;
        copyValueItem = copyValueItem2;
        copyFieldItem = copyFieldItem2;
        copyPathItem = copyPathItem2;
        copyDocumentItem = copyDocumentItem2;
        pasteDocumentsItem = pasteDocumentsItem2;
    }

    @Override
    public void menuShown(MenuEvent e) {
        if (outer.appWindow.getConnectionTree().isEmpty()) {
            MainMenuBuilder.setOtherItemsEnabled(menu, false, new MenuItem[]{firstItemHolder});
        }
        else {
            // The reset has to come first because the setEnabled(false) calls below stay on the
            // items. Without it, an item disabled on one showing would remain disabled the next
            // time.
            MainMenuBuilder.setOtherItemsEnabled(menu, true, new MenuItem[]{});

            DocsProvider docs = outer.appWindow.findDocsProvider(outer.documentHost);
            // When there is no docs provider, this default state (built with true) still drives
            // the copy-document and paste checks below. hasPendingPaste stays false, so paste ends
            // up disabled.
            DocumentSelectionState docsViewState = new DocumentSelectionState(true);
            boolean hasPendingPaste = false;
            if (docs != null) {
                docsViewState = docs.getSelectionState();
                hasPendingPaste = docs.hasPendingPaste();
            }

            TabSupport support = outer.appWindow.getTabSupport(outer.documentHost);

            ShortcutHints.applyShortcut(copyTextItem, Action2.MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT);
            // Labels go by priority: text mode gives Copy, then a single value, then selected
            // items; with none of these the item is disabled. Without a provider, tab support
            // alone decides between Copy and disabled.
            if (docs != null) {
                if (docs.isTextMode()) {
                    copyTextItem.setText("&Copy");
                }
                else if (docsViewState.hasSingleValue()) {
                    copyTextItem.setText("&Copy Value As Text");
                }
                else if (docsViewState.hasSelectedItems()) {
                    copyTextItem.setText("&Copy Selected Items");
                }
                else {
                    copyTextItem.setEnabled(false);
                }
            }
            else {
                if (support != null) {
                    copyTextItem.setText("&Copy");
                }
                else {
                    copyTextItem.setEnabled(false);
                }
            }

            ShortcutHints.applyShortcut(copyValueItem, Action2.MAIN_MENU_EDIT_COPY_VALUE);
            ShortcutHints.applyShortcut(copyFieldItem, Action2.MAIN_MENU_EDIT_COPY_FIELD);
            ShortcutHints.applyShortcut(copyPathItem, Action2.MAIN_MENU_EDIT_COPY_PATH);
            // Value, field and path copies stay enabled only when a provider exists, is not in
            // text mode and reports a single value. In text mode the field label is still set
            // before disabling.
            if (docs != null) {
                if (docs.isTextMode()) {
                    copyFieldItem.setText("Copy &Field");
                    copyFieldItem.setEnabled(false);
                    copyValueItem.setEnabled(false);
                    copyPathItem.setEnabled(false);
                }
                else if (docsViewState.hasSingleValue()) {
                    copyFieldItem.setText("Copy &Field");
                }
                else {
                    copyFieldItem.setEnabled(false);
                    copyValueItem.setEnabled(false);
                    copyPathItem.setEnabled(false);
                }
            }
            else {
                copyFieldItem.setEnabled(false);
                copyValueItem.setEnabled(false);
                copyPathItem.setEnabled(false);
            }

            ShortcutHints.applyShortcut(copyDocumentItem, Action2.MAIN_MENU_EDIT_COPY_DOCUMENT);
            // This check uses docsViewState whether or not a provider exists. A single document
            // takes priority over a multi-document selection.
            if (docsViewState.hasSingleDocument()) {
                copyDocumentItem.setText("Copy &Document");
            }
            else if (docsViewState.hasSelectedDocuments()) {
                copyDocumentItem.setText("Copy Selected &Documents");
            }
            else {
                copyDocumentItem.setEnabled(false);
            }

            ShortcutHints.applyShortcut(pasteDocumentsItem, Action2.MAIN_MENU_EDIT_PASTE_DOCUMENTS);
            // Paste is enabled only when the selection state allows pasting and the provider holds
            // a pending paste.
            if (docsViewState.canPaste()) {
                pasteDocumentsItem.setEnabled(hasPendingPaste);
            }
            else {
                pasteDocumentsItem.setEnabled(false);
            }
        }
    }

    /**
     * Clears the accelerators of every item except the first, pairing with the applyShortcut calls
     * in menuShown, which run again the next time the menu opens.
     */
    public void menuHidden(MenuEvent event) {
        MainMenuBuilder.clearOtherAccelerators(menu, new MenuItem[]{firstItemHolder});
    }
}
