/*
 * Builds an SWT panel for editing an index's fields: an editable combo of field names taken from
 * the index definition, a read-only combo of field types, add and remove toolbar buttons, and a
 * two-column table viewer whose rows are Field2 objects. Adding a row, removing one or editing a
 * row's type rebuilds a Document2 from the table rows in collectDocument and hands it to the
 * target model in applyChanges, which then fires the dialog model's change event. createControl
 * must run first, because it stores the model and creates every widget the other methods use. In
 * read-only mode no editing support is installed, and refresh disposes the combos and the toolbar.
 */
package t3.eldanex.gui.index.editor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.index.common.FieldType2;
import t3.eldanex.gui.index.editing.TypeEditingSupport;
import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.eldanex.mongodb.ui.completion.ComboCompletion;
import t3.utils.docking.WidgetUtils;
import t3.utils.docking.WidgetFactory;
import t3.utils.docsview.CellNavigation;
import t3.utils.docsview.FieldsTableViewer;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.EditorActivation;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.document.Document2;
import t3.utils.document.Field2;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Listeners in the same package receive this panel, and the package-private combos and remove item
 * can be reached from them.
 */
public class IndexFieldsPanel {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------

    /**
     * The table viewer for the index fields.
     */
    private FieldsTableViewer fieldsViewer;

    /**
     * The raw table behind fieldsViewer; selection, name lookup and collectDocument all read its
     * items directly rather than the viewer's input.
     */
    private Table fieldsTable;

    /**
     * Root composite returned by createControl; refresh lays it out again after widgets are
     * disposed.
     */
    private Composite panel;

    /**
     * The field name combo box.
     */
    Combo fieldCombo;

    /**
     * The field type combo box.
     */
    Combo typeCombo;

    /**
     * Holds the add and remove items and is disposed together with both combos in read-only mode.
     */
    private ToolBar toolBar;

    /**
     * The remove item button.
     */
    ToolItem removeItem;

    /**
     * The list of field names.
     */
    private final List fieldNames = new ArrayList();

    /**
     * A wildcard row hides a combo entry labelled with an extra " (all fields)" suffix, so
     * refreshFieldCombo matches it separately from plain names.
     */
    private static final String WILDCARD_FIELD = "$**";

    /**
     * Set at the start of createControl; applyChanges, removeSelectedField and refresh dereference
     * it, so calling them earlier throws NullPointerException.
     */
    private IndexDialogModel model;

    /**
     * Get the index fields panel.
     *
     * @param model The dialog model.
     * @param parent The parent widget.
     * @return The index fields panel.
     */
    public Composite createControl(final IndexDialogModel model, final Composite parent) {

        this.model = model;

        // Create the panel.
        panel = new Composite(parent, SWT.NONE);
        // Three columns hold the name combo, the type combo and the toolbar; the title label and
        // the table each span all three.
        panel.setLayout(LayoutBuilder.create().columns(3).margins(5, 5).build());
        panel.setLayoutData(LayoutDataBuilder.create().build());

        final Label label = new Label(panel, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().span(3, 1).build());
        label.setText("Indexed fields");
        label.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

        fieldCombo = new Combo(panel, SWT.DROP_DOWN);
        fieldCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        // fieldNames keeps the complete list of definition paths, so refreshFieldCombo can rebuild
        // the combo from it after rows are added or removed.
        for (final Field2 field : model.getIndexDefinition().getFields(false)) {
            fieldNames.add(field.getPath());
        }

        fieldCombo.setItems((String[]) fieldNames.toArray(String[]::new));
        // The completion helper gets its own array of the names as they stand when the control is
        // built.
        new ComboCompletion(fieldCombo, (String[]) fieldNames.toArray(String[]::new));

        typeCombo = new Combo(panel, SWT.DROP_DOWN | SWT.READ_ONLY);
        typeCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        typeCombo.setFont(fieldCombo.getFont());

        // The combo lists one description per FieldType2 constant in declaration order, and
        // selecting index 0 makes the first constant the default.
        FieldType2[] fieldTypes = FieldType2.values();
        for (FieldType2 temp : fieldTypes) {
            typeCombo.add(temp.getDescription());
        }
        typeCombo.select(0);

        // Add toolbar
        toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(panel);
        toolBar.setLayoutData(LayoutDataBuilder.create().build());
        toolBar.setLayout(LayoutBuilder.create().build());

        final ToolItem addItem = new ToolItem(toolBar, SWT.PUSH);
        addItem.setText("Add field");
        addItem.setImage(IconLoader.load(IconName.Add));
        addItem.addSelectionListener(new AddFieldListener(this, model));

        removeItem = new ToolItem(toolBar, SWT.PUSH);
        removeItem.setText("Remove field");
        removeItem.setImage(IconLoader.load(IconName.Delete));
        // Starts disabled because no row can be selected yet.
        removeItem.setEnabled(false);
        removeItem.addSelectionListener(new RemoveFieldListener(this, model));

        // The table sits in its own composite because a JFace TableColumnLayout must be the layout
        // of the table's parent.
        final Composite tableComposite = new Composite(panel, SWT.NONE);
        tableComposite.setLayoutData(LayoutDataBuilder.create()
                .span(3, 1)
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .build());

        // Create the field viewer.
        fieldsTable = (Table) WidgetFactory.TABLE.create(tableComposite);
        fieldsTable.setLayout(LayoutBuilder.create().build());
        fieldsTable.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).build());
        fieldsTable.addSelectionListener(new FieldSelectionListener(this, model));

        final TableColumn nameTableColumn = new TableColumn(fieldsTable, SWT.NONE);
        nameTableColumn.setText("Field name");

        final TableColumn typeTableColumn = new TableColumn(fieldsTable, SWT.NONE);
        typeTableColumn.setText("Field type");

        final TableColumnLayout layout = new TableColumnLayout();
        // Equal weights of 1 and 1 split the available width evenly between the name and type
        // columns.
        layout.setColumnData(nameTableColumn, new ColumnWeightData(1));
        layout.setColumnData(typeTableColumn, new ColumnWeightData(1));
        tableComposite.setLayout(layout);

        fieldsViewer = new FieldsTableViewer(fieldsTable);

        final TableViewerColumn nameColumn = new TableViewerColumn(fieldsViewer, nameTableColumn);
        final TableViewerColumn typeColumn = new TableViewerColumn(fieldsViewer, typeTableColumn);

        nameColumn.setLabelProvider(new FieldNameLabelProvider(this));
        typeColumn.setLabelProvider(new FieldTypeLabelProvider(this));

        // If the panel is editable, allow editing the field name and type.
        if (!model.isReadOnly()) {
            nameColumn.setEditingSupport(new FieldValueEditingSupport(this, fieldsViewer, model));

            // The chosen description is mapped back to a FieldType2; an unknown description leaves
            // the field untouched and skips applyChanges, otherwise the field takes that type's
            // value and the model is rebuilt.
            typeColumn.setEditingSupport(new TypeEditingSupport(fieldsViewer, (Field2 _field, String _type) -> {
                FieldType2 fieldType = FieldType2.fromDescription(_type);
                if (fieldType == null) {
                    return;
                }
                _field.setValue(fieldType.getValue());

                applyChanges(model.getTarget());
            }));

            // Apply cell navigation.
            final TableViewerFocusCellManager fm =
                    new TableViewerFocusCellManager(fieldsViewer, new CellNavigation(fieldsViewer));
            fieldsViewer.setFocusCellManager(fm);

            // Apply editor activation.
            final EditorActivation ca = new EditorActivation(fieldsViewer);

            // TABBING_CYCLE_IN_ROW lets Tab move between the two cells of a row and wrap around,
            // and KEYBOARD_ACTIVATION lets the keyboard start an edit.
            TableViewerEditor.create(fieldsViewer, fm, ca,
                    ColumnViewerEditor.TABBING_CYCLE_IN_ROW | ColumnViewerEditor.KEYBOARD_ACTIVATION);
        }

        // Must be set before refresh calls setInput, since a JFace viewer rejects input when no
        // content provider is present.
        fieldsViewer.setContentProvider(new ArrayContentProvider());

        refresh(model.getTarget());

        // Runs after the table is filled so names already used are taken out of the combo.
        refreshFieldCombo();

        return panel;
    }

    /**
     * Get the selected item.
     *
     * @return The selected item.
     */
    final TableItem getSelectedItem() {
        if (WidgetUtils.isDisposed(fieldsTable)) {
            return null;
        }

        final TableItem[] items = fieldsTable.getSelection();
        // Only a selection of exactly one row counts; an empty or multi-row selection yields null,
        // so removal then does nothing.
        if (null == items || items.length != 1) {
            return null;
        }
        return items[0];
    }

    /**
     * Remove the field selected in the viewer.
     */
    final void removeSelectedField() {

        final TableItem item = getSelectedItem();
        if (null == item) {
            return;
        }

        final int index = fieldsTable.indexOf(item);
        if (index < 0 || index >= fieldsTable.getItems().length) {
            return;
        }

        // The item is fetched again by index, and the viewer removes its data element, not the
        // widget.
        final TableItem theItem = fieldsTable.getItems()[index];
        fieldsViewer.remove(theItem.getData());

        applyChanges(model.getTarget());
    }

    /**
     * See if the field viewer contains the named field.
     *
     * @param name The field name.
     * @return true if the field already exists in the viewer, false otherwise.
     */
    private boolean hasField(final String name) {
        if (WidgetUtils.isDisposed(fieldsTable)) {
            return false;
        }

        // Existence is decided by the first column's displayed text, as matched in findItem.
        final TableItem item = findItem(name);
        return null != item;
    }

    /**
     * Find the table item where the field name column matches the given name.
     *
     * @param name The name to match.
     * @return The found item, or null if the item was not found.
     */
    private TableItem findItem(final String name) {
        if (WidgetUtils.isDisposed(fieldsTable)) {
            return null;
        }

        for (final TableItem item : fieldsTable.getItems()) {
            // Compares the text shown in the name column, exactly and case-sensitively, so "a" and
            // "A" count as different fields.
            if (item.getText(0).equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Add a field to the viewer. The field is not added if it exists already.
     *
     * @param name The field name.
     * @param type The field type.
     */
    final void addField(final String name, final FieldType2 type) {
        if (WidgetUtils.isDisposed(fieldsTable)) {
            return;
        }
        // A duplicate name is dropped silently, without touching the model.
        if (hasField(name)) {
            return;
        }
        // The new row's type and value both come from the chosen FieldType2.
        fieldsViewer.add(new Field2(name, type.toFieldType(), type.getValue()));

        applyChanges(model.getTarget());
    }

    /**
     * Collect the indexed fields.
     *
     * @return The fields.
     */
    private Document2 collectDocument() {
        Document2 doc = new Document2();
        // A disposed table yields an empty document, which applyChanges would then store as the
        // field list.
        if (WidgetUtils.isDisposed(fieldsTable)) {
            return doc;
        }

        for (final TableItem item : fieldsTable.getItems()) {
            Object data = item.getData();
            if (data instanceof Field2) {
                Field2 temp = (Field2) data;
                // Rows whose value is neither a String nor a Number, or has no matching
                // FieldType2, are left out of the document; each kept row takes its name from
                // column 0 and its value from the resolved type.
                if (temp.getValue() instanceof String || temp.getValue() instanceof Number) {
                    FieldType2 type = FieldType2.fromValue(temp.getValue());
                    if (type != null) {
                        doc.addChild(new Field2(doc, item.getText(0), type.toFieldType(), type.getValue()));
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Apply changes to the passed-in model.
     *
     * @param target The target model.
     */
    public void applyChanges(final IndexEditorModel target) {

        // A null target is ignored and no change event is fired.
        if (null == target) {
            return;
        }

        // The fields are stored before the event fires, so listeners see the new document.
        target.setFields(collectDocument());
        model.fireIndexInfoChanged();
    }

    /**
     * Refresh the view.
     *
     * @param target The target model.
     */
    public void refresh(final IndexEditorModel target) {
        fieldsViewer.setInput(target.getFields());

        if (model.isReadOnly()) {
            // The widgets are disposed only while all three are still alive, so later refreshes do
            // not dispose them again.
            if (!WidgetUtils.isDisposed(fieldCombo) && !WidgetUtils.isDisposed(typeCombo) &&
                    !WidgetUtils.isDisposed(toolBar)) {
                fieldCombo.dispose();
                typeCombo.dispose();
                toolBar.dispose();
            }
        }

        fieldsViewer.refresh();
        fieldsTable.redraw();
        // Lays out every descendant again so the table takes over the space of any disposed
        // widgets.
        panel.layout(true, true);
    }

    /**
     * Refresh the field combo box to remove fields already selected.
     */
    final void refreshFieldCombo() {
        // Also returns in read-only mode once refresh has disposed the combo.
        if (WidgetUtils.isDisposed(fieldCombo) || WidgetUtils.isDisposed(fieldsTable)) {
            return;
        }

        final TableItem[] items = fieldsTable.getItems();
        // The combo is reset to the full name list and then pruned; for example, names a, b and c
        // with a row named b leave a and c.
        fieldCombo.setItems((String[]) fieldNames.toArray(String[]::new));

        for (final TableItem item : items) {
            // The cast assumes every row's data is a Field2 or null.
            Field2 field = (Field2) item.getData();
            if (null == field || StringUtils.isBlank(field.getName())) {
                continue;
            }
            // Checked first because SWT's Combo.remove(String) throws IllegalArgumentException for
            // an entry that is not present.
            if (fieldNames.contains(field.getName())) {
                fieldCombo.remove(field.getName());
            }
            // The wildcard entry carries the suffixed label, and the indexOf check keeps remove
            // from throwing when it is already gone.
            if (WILDCARD_FIELD.equals(field.getName()) &&
                    fieldCombo.indexOf(WILDCARD_FIELD + " (all fields)") != -1) {
                fieldCombo.remove(WILDCARD_FIELD + " (all fields)");
            }
        }
    }

    /**
     * Set the focus on the table.
     */
    public void focusTable() {
        // forceFocus moves focus to the table itself rather than letting SWT pass it on to a
        // child.
        fieldsTable.forceFocus();
    }
}
