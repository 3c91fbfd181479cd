/*
 * Displays a list of BSON documents in three stacked controls (tree, table and read-only JSON
 * text), with setViewType choosing which one shows. setDocuments stores a copy of the list and
 * returns to the top level. rebuild then derives the rows at the current step-in path and converts
 * them into indexed Document2 items in a shared container. It also recreates the table columns
 * from the rows' keys and refreshes all three controls. Selection queries combine the viewer
 * selection with the last clicked table column. Edits, whether started from menus or typed in
 * place, are passed to the DocumentEditHandler.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.utils.connman.Connection3;
import t3.eldanex.gui.documents.DocumentEditHandler;
import t3.utils.Clipboard;
import t3.utils.DocumentConverter;
import t3.utils.DocumentFormatter;
import t3.utils.document.Document2;
import t3.utils.document.DocumentContainer;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.AppSettings;
import t3.utils.settings.Options;

/**
 * Shows a list of documents as a tree, a table or JSON text. Changes asked for in the view go to
 * its DocumentEditHandler; without one the view is read-only. In the table a column holding
 * embedded documents can be stepped into, which shows those documents as the rows.
 */
public class DocumentsView extends Composite implements DocsView {

    /**
     * May be null; isEditable then returns false, which switches off every edit flag in
     * getSelectionState and in-place editing.
     */
    protected final DocumentEditHandler handler;
    protected final TreeViewer tree;
    protected final TableViewer table;
    protected final StyledText json;
    private final StackLayout stack = new StackLayout();
    private final DocumentContainer container = DocumentContainer.createEmpty();
    /**
     * The top-level documents, copied in setDocuments and updated in place by refreshDocument.
     */
    private List<Document> documents = new ArrayList<>();
    /**
     * The documents shown at the current level; the Document2 built from rows.get(i) gets index i,
     * and getDocument relies on that match.
     */
    private List<Document> rows = new ArrayList<>();
    /**
     * Field names stepped into, in order; empty at the top level.
     */
    private final List<String> level = new ArrayList<>();
    /**
     * When set, only this one document is stepped through instead of every document.
     */
    private Document cell;
    /**
     * Table column names in display order; position i matches table column i, so column indexes
     * into it.
     */
    private List<String> columns = new ArrayList<>();
    /**
     * Widths chosen by the user, by column name; they survive rebuilds until resetColumns.
     */
    private final Map<String, Integer> widths = new HashMap<>();
    private DocViewType viewType;
    private Connection3 connection;
    private String databaseName;
    private String collectionName;
    private boolean editable;
    /**
     * Index of the table column last clicked, or -1 when the click hit no cell or the columns were
     * rebuilt.
     */
    private int column = -1;
    private Consumer<Menu> menuFiller = this::fillDefaultMenu;
    /**
     * Read from the application settings at construction; rebuild reads the column limit and
     * auto-expand from it.
     */
    protected Options options = AppSettings.getInstance().getViewOptions();

    public DocumentsView(final Composite parent, final DocumentEditHandler handler) {
        this(parent, SWT.BORDER, handler);
    }

    protected DocumentsView(final Composite parent, final int controlStyle, final DocumentEditHandler handler) {
        super(parent, SWT.NONE);
        this.handler = handler;
        setLayout(stack);
        // The controlStyle bits from the subclass, such as SWT.BORDER, are added to each control.
        tree = new TreeViewer(this, SWT.MULTI | SWT.FULL_SELECTION | controlStyle);
        tree.getTree().setHeaderVisible(true);
        tree.setContentProvider(new FieldContentProvider());
        // Tree columns 0, 1 and 2 are key, value and type; text() chooses its output by this
        // index.
        addTreeColumn("Key", 250, 0);
        addTreeColumn("Value", 350, 1);
        addTreeColumn("Type", 110, 2);
        table = new TableViewer(this, SWT.MULTI | SWT.FULL_SELECTION | controlStyle);
        table.getTable().setHeaderVisible(true);
        table.setContentProvider((IStructuredContentProvider) input -> ((DocumentContainer) input).getItems().toArray());
        // Selection events do not say which cell was hit, so the column is recorded on mouse down
        // for getSelectedField and in-place editing.
        table.getTable().addListener(SWT.MouseDown, e -> column = columnAt(new Point(e.x, e.y)));
        // Key activation keeps clicks from opening an editor; double click and Enter go to
        // performAction instead.
        TreeViewerEditor.create(tree, new KeyActivation(tree), ColumnViewerEditor.DEFAULT);
        TableViewerEditor.create(table, new KeyActivation(table), ColumnViewerEditor.DEFAULT);
        json = new StyledText(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | controlStyle);
        json.setFont(JFaceResources.getTextFont());
        // One menu serves all three controls.
        final Menu menu = new Menu(this);
        menu.addListener(SWT.Show, e -> {
            // Items are disposed and refilled on each show, so their enabled state follows the
            // selection at that moment.
            for (final MenuItem item : menu.getItems()) {
                item.dispose();
            }
            menuFiller.accept(menu);
        });
        for (final Control control : new Control[] {tree.getControl(), table.getControl(), json}) {
            control.setMenu(menu);
            control.addListener(SWT.DefaultSelection, e -> performAction());
        }
        // The first view shown is the view mode stored in the settings.
        setViewType(DocViewType.of(AppSettings.getInstance().getViewMode()));
    }

    private void addTreeColumn(final String title, final int width, final int index) {
        final TreeViewerColumn c = new TreeViewerColumn(tree, SWT.NONE);
        c.getColumn().setText(title);
        c.getColumn().setWidth(width);
        c.setLabelProvider(ColumnLabelProvider.createTextProvider(o -> text((Field2) o, index)));
        if (index == 1) {
            c.setEditingSupport(new ValueEditing(tree, null, index));
        }
    }

    private String text(final Field2 f, final int index) {
        if (index == 0) {
            // Documents are numbered from 1: a Document2 with index 0 is labelled "(1) " followed
            // by its _id as text.
            return f instanceof Document2 ? "(" + (((Document2) f).getIndex() + 1) + ") " + FieldValues.toText(((Document2) f).getIdValue()) : f.getName();
        }
        if (index == 2) {
            return f.getType().getDescription();
        }
        // An array with three elements shows "[ 3 elements ]"; other non-leaf values show their
        // field count.
        if (f.getType() == FieldType.ARRAY) {
            return "[ " + f.getChildCount() + " elements ]";
        }
        return f.isLeaf() ? FieldValues.toText(f.getValue()) : "{ " + f.getChildCount() + " fields }";
    }

    /** Sets the function that fills the context menu each time it opens. */
    public void setMenuFiller(final Consumer<Menu> filler) {
        menuFiller = filler;
    }

    public void setSource(final Connection3 connection, final String databaseName, final String collectionName) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }

    @Override
    public Connection3 getConnection() {
        return connection;
    }

    @Override
    public void setConnection(final Connection3 connection) {
        this.connection = connection;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(final String collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * The raw list is copied, so later changes to the caller's list do not reach the view;
     * stepping is reset before the rebuild.
     */
    public void setDocuments(final List documents) {
        this.documents = new ArrayList<>(documents);
        level.clear();
        cell = null;
        rebuild();
    }

    public List<Document> getDocuments() {
        return documents;
    }

    public boolean isEditable() {
        // Both the editable flag and a handler are needed.
        return editable && handler != null;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    private boolean isTopLevel() {
        // Top level means no path stepped into and no single cell source.
        return level.isEmpty() && cell == null;
    }

    private void rebuild() {
        rows = new ArrayList<>();
        // Inside a cell only that document is read; otherwise each document gives its rows.
        for (final Document d : cell != null ? List.of(cell) : documents) {
            // A document at the path gives one row and a list gives each of its document elements;
            // other values give none. For example, with level ["items"] and an items array of two
            // documents and a string, that document adds two rows.
            final Object v = FieldValues.get(d, level);
            if (v instanceof Document) {
                rows.add((Document) v);
            } else if (v instanceof List) {
                ((List<?>) v).stream().filter(Document.class::isInstance).forEach(e -> rows.add((Document) e));
            }
        }
        final List<Document2> items = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            final Document2 doc = DocumentConverter.fromBson(rows.get(i));
            // The index lets getDocument find the BSON row of a Document2.
            doc.setIndex(i);
            items.add(doc);
        }
        container.setItems(items);
        // The union of all rows' keys in first-seen order; the set drops repeated names.
        final Set<String> names = new LinkedHashSet<>();
        rows.forEach(d -> names.addAll(d.keySet()));
        columns = new ArrayList<>(names);
        if (KeyOrder.getGlobal() == KeyOrder.Alphabetical) {
            // false sorts before true, so "_id" comes first and the rest by name: ["name", "_id",
            // "age"] becomes ["_id", "age", "name"].
            columns.sort(Comparator.comparing((String n) -> !"_id".equals(n)).thenComparing(n -> n));
        }
        // A limit of zero or less means no limit; with twelve keys and a limit of ten, the first
        // ten after sorting remain.
        if (options.getMaxColumns() > 0 && columns.size() > options.getMaxColumns()) {
            columns = new ArrayList<>(columns.subList(0, options.getMaxColumns()));
        }
        // Columns are recreated on every rebuild because the set of keys can change.
        for (final TableColumn c : table.getTable().getColumns()) {
            c.dispose();
        }
        for (int i = 0; i < columns.size(); i++) {
            final String name = columns.get(i);
            final TableViewerColumn c = new TableViewerColumn(table, SWT.NONE);
            c.getColumn().setText(name);
            // Columns without a stored width start at 160 pixels.
            c.getColumn().setWidth(widths.getOrDefault(name, 160));
            // The last column is stretched to the table's width; only the others keep their width.
            c.getColumn().addListener(SWT.Resize, e -> {
                if (table.getTable().indexOf(c.getColumn()) < table.getTable().getColumnCount() - 1) {
                    widths.put(name, c.getColumn().getWidth());
                }
            });
            c.setLabelProvider(ColumnLabelProvider.createTextProvider(o -> {
                final Field2 f = ((Document2) o).getChild(name);
                // A row without the key shows an empty cell.
                return f == null ? "" : text(f, 1);
            }));
            c.setEditingSupport(new ValueEditing(table, name, i));
        }
        // The old index may now point at a different column.
        column = -1;
        tree.setInput(container);
        table.setInput(container);
        if (options.isAutoExpandFirst() && !items.isEmpty()) {
            tree.expandToLevel(items.get(0), 1);
        }
        // Each row becomes formatted JSON, with a blank line between documents.
        json.setText(rows.stream().map(DocumentFormatter::toJson).collect(Collectors.joining("\n\n")));
    }

    /** Forgets the widths the table columns were given, so they start at the default again. */
    public void resetColumns() {
        widths.clear();
    }

    public DocumentContainer getDocumentContainer() {
        return container;
    }

    public DocViewType getViewType() {
        return viewType;
    }

    public void setViewType(final DocViewType type) {
        viewType = type;
        // Any type other than TREE or TABLE shows the JSON text.
        stack.topControl = type == DocViewType.TREE ? tree.getControl() : type == DocViewType.TABLE ? table.getControl() : json;
        // The stack only shows its new top control after a layout.
        layout(true, true);
    }

    public void showTable() {
        setViewType(DocViewType.TABLE);
    }

    public void showTree() {
        setViewType(DocViewType.TREE);
    }

    public void showJson() {
        setViewType(DocViewType.JSON);
    }

    public boolean isTreeView() {
        return viewType == DocViewType.TREE;
    }

    public boolean isTableView() {
        return viewType == DocViewType.TABLE;
    }

    public boolean isJsonView() {
        return viewType == DocViewType.JSON;
    }

    /** Shows only the documents and fields the filter lets through. */
    public void setFilter(final ViewerFilter filter) {
        tree.setFilters(filter);
        table.setFilters(filter);
    }

    /** Adds a listener told of every selection change in the tree, the table or the text. */
    public void addSelectionListener(final Listener listener) {
        tree.getControl().addListener(SWT.Selection, listener);
        table.getControl().addListener(SWT.Selection, listener);
        json.addListener(SWT.Selection, listener);
    }

    private int columnAt(final Point pt) {
        final TableItem item = table.getTable().getItem(pt);
        if (item != null) {
            // Checks each cell of the row under the point; gives -1 when no row is hit or the
            // point lies outside every cell.
            for (int i = 0; i < table.getTable().getColumnCount(); i++) {
                if (item.getBounds(i).contains(pt)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private List<Document2> selectedRows() {
        final List<Document2> selected = new ArrayList<>();
        // Text selections have no documents, so the JSON view gives an empty list.
        if (isJsonView()) {
            return selected;
        }
        for (final Object o : (isTreeView() ? tree.getStructuredSelection() : table.getStructuredSelection()).toList()) {
            Field2 f = (Field2) o;
            // Walks up from any selected field to the document that owns it.
            while (!(f instanceof Document2)) {
                f = f.getParent();
            }
            // Two fields of the same document give that document once, in first-seen order.
            if (!selected.contains(f)) {
                selected.add((Document2) f);
            }
        }
        return selected;
    }

    /**
     * The selected field: the tree's first selected node, or in the table the field of the selected
     * row in the clicked column. A cell without a value gives a field that is not in its document.
     */
    public Field2 getSelectedField() {
        if (isTreeView()) {
            // May be a Document2 or null when nothing is selected.
            return (Field2) tree.getStructuredSelection().getFirstElement();
        }
        final List<Document2> selected = selectedRows();
        // Without one row and a valid clicked column there is no cell, so the single selected row
        // itself, or null, is returned.
        if (!isTableView() || selected.size() != 1 || column < 0 || column >= columns.size()) {
            return selected.size() == 1 ? selected.get(0) : null;
        }
        final Document2 row = selected.get(0);
        final Field2 f = row.getChild(columns.get(column));
        // The placeholder has the row as parent but is not among its children; isMissing detects
        // it, and it gets the STRING type.
        return f != null ? f : new Field2(row, columns.get(column), FieldType.STRING);
    }

    /** The document the field belongs to, as read from the server. */
    public Document getDocument(final Field2 field) {
        Field2 f = field;
        while (!(f instanceof Document2)) {
            f = f.getParent();
        }
        // Uses the index set in rebuild to return the BSON row.
        return rows.get(((Document2) f).getIndex());
    }

    /** The value of the field in its document; documents and arrays as BSON values. */
    public Object getValue(final Field2 field) {
        return field instanceof Document2 ? getDocument(field) : FieldValues.get(getDocument(field), field.getPathList());
    }

    public List<Document> getSelectedDocuments() {
        if (isJsonView()) {
            // In the JSON view every shown row counts as selected, and the live rows list is
            // returned.
            return rows;
        }
        return selectedRows().stream().map(this::getDocument).collect(Collectors.toList());
    }

    private static boolean isMissing(final Field2 f) {
        // A field is missing when its parent does not list it, as with the table placeholder; a
        // field without a parent never counts as missing.
        return f.getParent() != null && !f.getParent().getChildren().contains(f);
    }

    public DocumentSelectionState getSelectionState() {
        final DocumentSelectionState s = new DocumentSelectionState(false);
        // Stepping into a level turns collection off, which disables every edit flag below.
        s.collection = isEditable() && isTopLevel();
        s.stepOut = !isTopLevel();
        if (isJsonView()) {
            // The JSON view only knows whether there are rows and whether text is selected; the
            // other flags stay false.
            s.documents = !rows.isEmpty();
            s.items = json.getSelectionCount() > 0;
            return s;
        }
        final List<Document2> selected = selectedRows();
        final Field2 f = getSelectedField();
        s.documents = !selected.isEmpty();
        s.singleDocument = selected.size() == 1;
        s.items = s.documents;
        // A single value needs one document and a selected field other than the document itself.
        s.singleValue = s.singleDocument && f != null && !(f instanceof Document2);
        final boolean edit = s.collection && s.singleValue;
        // For example, clicking a table column whose key the row lacks gives a placeholder:
        // missing is true, so addNewValue is set while editValue, removeField, addFieldValue and
        // addElement are not.
        final boolean missing = s.singleValue && isMissing(f);
        // The _id field can never be edited, removed or renamed.
        s.editValue = edit && !missing && !f.isIdField();
        s.addNewValue = edit && missing;
        s.removeField = edit && !missing && !f.parentIsArray() && !f.isIdField();
        s.removeElement = edit && f.parentIsArray();
        s.renameField = s.removeField;
        // Fields can be added to a document row, to nothing selected within one document, or to an
        // existing embedded document.
        s.addFieldValue = s.collection && s.singleDocument && (f == null || f instanceof Document2 || (!missing && f.getType() == FieldType.DOCUMENT));
        s.addElement = edit && !missing && (f.getType() == FieldType.ARRAY || f.parentIsArray());
        // New columns are offered only in the table, for any number of selected documents.
        s.addColumn = s.collection && s.documents && isTableView();
        // Only existing non-leaf values in the table can be stepped into.
        final boolean container = s.singleValue && isTableView() && !missing && !f.isLeaf();
        s.stepIntoColumn = container;
        s.stepIntoCell = container;
        return s;
    }

    public void editValue() {
        handler.editValue();
    }

    public void addNewValue() {
        // Adding a missing value uses the same handler call as editing one.
        handler.editValue();
    }

    public void removeSelectedItem() {
        handler.removeField();
    }

    public void deleteDocument() {
        handler.deleteDocument();
    }

    public void deleteSelectedItems() {
        // Several selected documents are deleted through the same handler call as one.
        handler.deleteDocument();
    }

    public void addFieldValue() {
        handler.addField();
    }

    public void addElement() {
        handler.addArrayElement();
    }

    public void addColumn() {
        // A new table column uses the same handler call as adding a field.
        handler.addField();
    }

    public void insertDocument() {
        handler.insertDocument();
    }

    public void editDocument() {
        handler.editDocument();
    }

    public void renameField() {
        handler.renameField();
    }

    public void pasteDocuments() {
        handler.pasteDocuments();
    }

    public void openUpdateDialog() {
        handler.openUpdateDialog();
    }

    public void openDeleteDialog() {
        handler.openDeleteDialog();
    }

    /**
     * The action of a double click or Enter: edit the selected value (a plain value in place),
     * else view the document.
     */
    public void performAction() {
        final DocumentSelectionState s = getSelectionState();
        final Field2 f = getSelectedField();
        // canEditValue implies one selected existing field and, in the table, a valid clicked
        // column, so f and column can be used here.
        if (s.canEditValue() && f.isLeaf()) {
            if (isTreeView()) {
                // The tree edits in its value column, index 1.
                tree.editElement(f, 1);
            } else {
                table.editElement(selectedRows().get(0), column);
            }
        } else if (s.canEditValue()) {
            // Embedded documents and arrays cannot be edited as one line, so the handler edits
            // them.
            handler.editValue();
        } else if (s.canViewDocument()) {
            viewDocument();
        }
    }

    public void viewDocument() {
        final List<Document> selected = getSelectedDocuments();
        // Nothing is shown unless exactly one document is selected.
        if (selected.size() == 1) {
            showText(getShell(), "View Document", DocumentFormatter.toJson(selected.get(0)));
        }
    }

    /** Shows read-only text in a dialog. */
    public static void showText(final Shell shell, final String title, final String text) {
        new Dialog(shell) {
            @Override
            protected Control createDialogArea(final Composite parent) {
                getShell().setText(title);
                final StyledText area = new StyledText((Composite) super.createDialogArea(parent), SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.BORDER);
                area.setFont(JFaceResources.getTextFont());
                area.setText(text);
                // Asks for a text area of about 600 by 400 pixels.
                area.setLayoutData(new org.eclipse.swt.layout.GridData(600, 400));
                return area;
            }

            @Override
            protected void createButtonsForButtonBar(final Composite parent) {
                createButton(parent, IDialogConstants.OK_ID, "Close", true);
            }

            @Override
            protected boolean isResizable() {
                return true;
            }
        }.open();
    }

    public void copy(final CopyKind kind) {
        final Field2 f = getSelectedField();
        if (f == null) {
            return;
        }
        // The value is read from the BSON document of the field, not from the Document2.
        final Object value = getValue(f);
        if (kind == CopyKind.FIELD_PATH) {
            Clipboard.copyText(f.getPath());
        } else if (kind == CopyKind.FIELD) {
            // FIELD copies a one-key document made of the field name and its value.
            Clipboard.copyText(DocumentConverter.toJson(new Document(f.getName(), value)));
        } else {
            Clipboard.copyText(FieldValues.toEditText(value));
        }
    }

    /** Copies the selected text, the selected value as text or the selected documents. */
    public void copyValueAsText() {
        final DocumentSelectionState s = getSelectionState();
        if (isJsonView()) {
            json.copy();
        } else if (s.hasSingleValue()) {
            copy(CopyKind.VALUE);
        } else {
            copyDocuments();
        }
    }

    public void copyDocuments() {
        final List<Document> selected = getSelectedDocuments();
        if (!selected.isEmpty()) {
            // One document is copied as formatted JSON; several are normalized and joined into an
            // array, so two documents a and b give "[\n" + a + ",\n" + b + "\n]".
            Clipboard.copyText(selected.size() == 1 ? DocumentFormatter.toJson(selected.get(0))
                    : selected.stream().map(DocumentConverter::normalize).collect(Collectors.joining(",\n", "[\n", "\n]")));
        }
    }

    public void stepIntoColumn() {
        // The field is read before rebuild replaces the items.
        final Field2 f = getSelectedField();
        if (getSelectionState().canStepIntoColumn()) {
            // The same path is then read in every source document, so the values of one column
            // across all rows become the new rows.
            level.addAll(f.getPathList());
            rebuild();
        }
    }

    public void stepIntoCell() {
        final Field2 f = getSelectedField();
        if (getSelectionState().canStepIntoCell()) {
            // The source is kept so that deeper steps stay within the same document.
            final Document source = cell != null ? cell : getDocument(f);
            level.addAll(f.getPathList());
            cell = source;
            rebuild();
        }
    }

    public void stepOut() {
        if (!level.isEmpty()) {
            // Only the last name is removed, so a step that added several path names takes as many
            // steps out: level [a, b] becomes [a].
            level.remove(level.size() - 1);
        }
        if (level.isEmpty()) {
            // Back at the top level, all documents are shown again.
            cell = null;
        }
        rebuild();
    }

    /** Reads the selected documents again from the server and shows them in place. */
    public void refreshDocument() {
        // Refreshing works only at the top level, where the shown rows are the documents
        // themselves.
        if (connection == null || collectionName == null || !isTopLevel()) {
            return;
        }
        for (final Document d : getSelectedDocuments()) {
            // Reads the document again by its _id; first() returns null when it no longer exists.
            final Document fresh = connection.getDatabase(databaseName).getCollection(collectionName).find(new Document("_id", d.get("_id"))).first();
            // The entry is found by equality; when it is not found, or nothing came back from the
            // server, the list is left unchanged.
            final int index = documents.indexOf(d);
            if (index >= 0 && fresh != null) {
                documents.set(index, fresh);
            }
        }
        rebuild();
    }

    /** Selects the next field after the selection whose text contains the given text. */
    public boolean find(final String text, final boolean matchCase) {
        if (isJsonView()) {
            // Case is ignored by lowercasing both the text and the search string.
            final String all = matchCase ? json.getText() : json.getText().toLowerCase();
            // The search starts at the end of the current selection and does not wrap, so the next
            // match is found each time until none is left.
            final int start = all.indexOf(matchCase ? text : text.toLowerCase(), json.getSelection().y);
            if (start >= 0) {
                json.setSelection(start, start + text.length());
            }
            return start >= 0;
        }
        final List<Field2> fields = new ArrayList<>();
        // Flattens every field of every document, nested ones included, into one search order.
        for (final Object d : container.getItems()) {
            fields.addAll(((Document2) d).getFields(true));
        }
        final Field2 current = getSelectedField();
        // indexOf gives -1 for a field that is not listed, such as a placeholder, so the search
        // then starts at 0.
        final int from = current == null ? 0 : fields.indexOf(current) + 1;
        for (int i = 0; i < fields.size(); i++) {
            // The modulo wraps around so each field is checked once and the current one last: with
            // 10 fields and the current at 7, the order is 8, 9, 0 to 7. With no fields the loop
            // does not run.
            final Field2 f = fields.get((from + i) % fields.size());
            if (f.isLeaf() && f.containsText(text, matchCase)) {
                if (isTreeView()) {
                    tree.setSelection(new StructuredSelection(f), true);
                } else {
                    Field2 row = f;
                    while (!(row instanceof Document2)) {
                        row = row.getParent();
                    }
                    // The table can only select rows, so the owning document is selected and the
                    // column remembered.
                    table.setSelection(new StructuredSelection(row), true);
                    // Gives -1 when the top-level key has no column, for example because it was
                    // cut off by the column limit.
                    column = columns.indexOf(f.getPathList().get(0));
                }
                return true;
            }
        }
        return false;
    }

    private void fillDefaultMenu(final Menu menu) {
        // Default items when no owner supplies a menu filler.
        addMenuItem(menu, "&Copy Value", getSelectionState().hasSingleValue(), () -> copy(CopyKind.VALUE));
        addMenuItem(menu, "Copy &Document", getSelectionState().hasSelectedDocuments(), this::copyDocuments);
        addMenuItem(menu, "&View Document", getSelectionState().canViewDocument(), this::viewDocument);
    }

    /** Adds a push item that runs the action. */
    public static MenuItem addMenuItem(final Menu menu, final String text, final boolean enabled, final Runnable action) {
        final MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    /** Tree content: the documents, then the fields of each document or embedded document. */
    private static final class FieldContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(final Object input) {
            return ((DocumentContainer) input).getItems().toArray();
        }

        @Override
        public Object[] getChildren(final Object parent) {
            final List<Field2> children = new ArrayList<>(((Field2) parent).getChildren());
            // Array elements keep their order; document fields are sorted with _id first, then by
            // name.
            if (KeyOrder.getGlobal() == KeyOrder.Alphabetical && ((Field2) parent).getType() != FieldType.ARRAY) {
                children.sort(Comparator.comparing((Field2 f) -> !f.isIdField()).thenComparing(Field2::getName));
            }
            return children.toArray();
        }

        @Override
        public Object getParent(final Object element) {
            return ((Field2) element).getParent();
        }

        @Override
        public boolean hasChildren(final Object element) {
            return ((Field2) element).getChildCount() > 0;
        }
    }

    /** Starts in-place editing from code (performAction), F2 or traversal, not from clicks. */
    private static final class KeyActivation extends ColumnViewerEditorActivationStrategy {
        KeyActivation(final ColumnViewer viewer) {
            super(viewer);
        }

        @Override
        protected boolean isEditorActivationEvent(final ColumnViewerEditorActivationEvent e) {
            // PROGRAMMATIC is the editElement call from performAction.
            return e.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC || e.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
                    || e.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && e.keyCode == SWT.F2;
        }
    }

    /** In-place editing of leaf values, in the tree's value column or in a table column. */
    private final class ValueEditing extends EditingSupport {
        /**
         * Null in the tree, where each element is the field itself; in the table this is the
         * column's key.
         */
        private final String name;
        /**
         * The column index passed on to the handler with each edit.
         */
        private final int location;
        /**
         * One text editor per column, reused for every cell.
         */
        private final TextCellEditor editor;

        ValueEditing(final ColumnViewer viewer, final String name, final int location) {
            super(viewer);
            this.name = name;
            this.location = location;
            editor = new TextCellEditor((Composite) viewer.getControl());
            editor.addListener(new ICellEditorListener() {
                @Override
                public void applyEditorValue() {
                }

                @Override
                public void cancelEditor() {
                    // getValue turned edit mode on when the editor opened, so cancelling must turn
                    // it off again.
                    handler.setEditMode(false);
                }

                @Override
                public void editorValueChanged(final boolean oldValid, final boolean newValid) {
                }
            });
        }

        private Field2 field(final Object element) {
            if (name == null) {
                return (Field2) element;
            }
            final Field2 f = ((Document2) element).getChild(name);
            // A row without the key gets the same kind of placeholder as getSelectedField.
            return f != null ? f : new Field2((Document2) element, name, FieldType.STRING);
        }

        @Override
        protected boolean canEdit(final Object element) {
            final Field2 f = field(element);
            // Only plain values at the top level are editable, never documents or _id.
            return isEditable() && isTopLevel() && f.isLeaf() && !(f instanceof Document2) && !f.isIdField();
        }

        @Override
        protected CellEditor getCellEditor(final Object element) {
            return editor;
        }

        @Override
        protected Object getValue(final Object element) {
            final Field2 f = field(element);
            // Called when the editor opens, so the handler learns here that an edit, and for a
            // missing value an insert, has begun.
            handler.setEditMode(true);
            handler.setInsertMode(isMissing(f));
            // A missing value starts with empty text.
            return isMissing(f) ? "" : FieldValues.toEditText(f.getValue());
        }

        @Override
        protected void setValue(final Object element, final Object text) {
            handler.setEditMode(false);
            final Field2 f = field(element);
            try {
                // The text is parsed to the field's type; a placeholder is STRING, so new table
                // values are parsed as strings.
                final Object value = FieldValues.parse((String) text, f.getType());
                handler.onFieldEdited(f, f.getPathList(), location, (String) text, f.getType(), value,
                        name == null ? EditContext.TREE : EditContext.TABLE);
            } catch (IllegalArgumentException e) {
                // A parse failure shows the message, and the handler receives no change.
                MessageDialogs.showError(getShell(), "Edit Value", e.getMessage());
            }
        }
    }
}
