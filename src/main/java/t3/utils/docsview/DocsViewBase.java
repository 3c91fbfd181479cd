/*
 * Builds a read-only documents panel: a toolbar with radio items for the tree, table and JSON
 * views, a Find button and an export button, above a DocumentsView that fills the remaining space.
 * The radio items call setViewMode, which the DocsProvider default passes to the view as a view
 * type. The view's context menu is built by fillMenu, which enables each item from the view's
 * current selection state. Subclasses supply getResultSource, which here only decides whether
 * Export is enabled; exportResults writes the view's documents through writeJson.
 */
package t3.utils.docsview;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.connman.Connection3;
import t3.utils.DocumentConverter;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * A read-only panel of documents: a toolbar with the view modes, find and export, above a
 * DocumentsView.
 */
public abstract class DocsViewBase extends Composite implements DocsProvider, DuplicateCollectionListener {

    protected final ToolBar toolBar;
    protected final DocumentsView view;

    protected DocsViewBase(final Composite parent, final DocViewType type) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().columns(1).margins(0, 0).spacing(0, 2).build());
        toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(this);
        toolBar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // The array order fixes the toolbar order, and only the mode whose type equals the
        // constructor's type starts selected.
        for (final ViewMode m : new ViewMode[] {ViewMode.TREE, ViewMode.TABLE, ViewMode.JSON}) {
            final ToolItem item = new ToolItem(toolBar, SWT.RADIO);
            // The label comes from the enum name, so TREE becomes "Tree".
            item.setText(m.name().charAt(0) + m.name().substring(1).toLowerCase());
            item.setSelection(m.toType() == type);
            item.addListener(SWT.Selection, e -> {
                // SWT fires Selection on the radio item being deselected as well as on the one
                // being selected, so this check makes only the newly chosen mode reach
                // setViewMode.
                if (item.getSelection()) {
                    setViewMode(m);
                }
            });
        }
        new ToolItem(toolBar, SWT.SEPARATOR);
        createFindItem(toolBar);
        final ToolItem export = new ToolItem(toolBar, SWT.PUSH);
        export.setImage(IconLoader.load(IconName.SaveAsFile));
        export.setToolTipText("Export documents to a JSON file");
        export.addListener(SWT.Selection, e -> exportResults());
        // The view is created after the toolbar items, so it is placed in the row below the
        // toolbar in the one-column layout.
        view = new DocumentsView(this, null);
        view.setMenuFiller(this::fillMenu);
        view.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        view.setViewType(type);
    }

    /** The query, cursor or documents behind the results; null while there are none. */
    public abstract Object getResultSource();

    /** Adds the item that finds text in the documents. */
    public ToolItem createFindItem(final ToolBar bar) {
        final ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setImage(IconLoader.load(IconName.Search));
        item.setText("Find");
        item.addListener(SWT.Selection, e -> {
            final InputDialog dialog = new InputDialog(getShell(), "Find", "Find text:", "", null);
            // find runs only when the user confirms the dialog, and the message appears only when
            // find returns false.
            if (dialog.open() == Window.OK && !view.find(dialog.getValue(), false)) {
                MessageDialogs.showInfo(getShell(), "Find", "No match for \"" + dialog.getValue() + "\".");
            }
        });
        return item;
    }

    public void setConnection(final Connection3 connection) {
        view.setConnection(connection);
    }

    public void setCollectionName(final String collectionName) {
        view.setCollectionName(collectionName);
    }

    public void setShowToolbar(final boolean show) {
        toolBar.setVisible(show);
        ((org.eclipse.swt.layout.GridData) toolBar.getLayoutData()).exclude = !show;
        layout(true, true);
    }

    @Override
    public DocumentsView getDocumentsView() {
        return view;
    }

    @Override
    public boolean isEditable() {
        // Always false, so editing actions on the main menus treat this panel as read-only.
        return false;
    }

    @Override
    public void fillMenu(final Menu menu) {
        // The selection state is read once, when the menu is filled, and every item is enabled
        // from that one snapshot.
        final DocumentSelectionState s = view.getSelectionState();
        DocumentsView.addMenuItem(menu, "&Copy Value", s.hasSingleValue(), () -> view.copy(CopyKind.VALUE));
        DocumentsView.addMenuItem(menu, "Copy Field &Path", s.hasSingleValue(), () -> view.copy(CopyKind.FIELD_PATH));
        DocumentsView.addMenuItem(menu, "Copy &Document", s.hasSelectedDocuments(), view::copyDocuments);
        DocumentsView.addMenuItem(menu, "&View Document", s.canViewDocument(), view::viewDocument);
        DocumentsView.addMenuItem(menu, "E&xport...", getResultSource() != null, this::exportResults);
    }

    /** Writes the documents shown to a JSON file chosen by the user. */
    @Override
    public void exportResults() {
        writeJson(getShell(), view.getDocuments());
    }

    /** Asks for a file and writes the documents to it as a JSON array. */
    public static void writeJson(final org.eclipse.swt.widgets.Shell shell, final List<Document> documents) {
        final FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setFilterExtensions(new String[] {"*.json"});
        dialog.setOverwrite(true);
        // open returns null when the dialog is cancelled, and then nothing is written.
        final String file = dialog.open();
        if (file == null) {
            return;
        }
        try {
            // With documents A and B this writes "[\nA,\nB\n]\n"; an empty list writes "[\n\n]\n".
            Files.writeString(Path.of(file), documents.stream().map(DocumentConverter::normalize).collect(Collectors.joining(",\n", "[\n", "\n]\n")));
        } catch (Exception e) {
            MessageDialogs.showError(shell, "Export", e);
        }
    }
}
