/*
 * Builds and syncs the text-index options UI: version, default language, language override and
 * per-field weights, all against the host's target IndexEditorModel. refresh copies model values
 * into the widgets, and applyTo copies widget values back into the model and fires the host's
 * change event. The updating flag keeps the two apart, so filling widgets from the model does not
 * write back into it. Weight rows are TableItems that carry Field2 data. Helper listeners add and
 * remove them, and collectWeights turns them back into the model's weight list.
 */
package t3.eldanex.gui.index.editor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.index.editing.ColumnEditingSupport;
import t3.eldanex.gui.index.language.IndexLanguage;
import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.eldanex.mongodb.ui.completion.ComboCompletion;
import app.utils.connman.ServerVersion;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.CellNavigation;
import t3.utils.docsview.FieldsTableViewer;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;
import t3.utils.gui.EditorActivation;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * <p>
 * Configuration panel for TEXT index options: index version, default language,
 * language override and field weights.
 */
public class TextIndexOptions {

    /**
     * First item of the language combo. applyTo maps it to a null default language.
     */
    private static final String DEFAULT_OPTION = "(default)";

    private Combo versionCombo;
    private Combo languageCombo; 
    private Text languageOverrideText;
    /**
     * Package-visible so the add and remove weight listeners can read and reset the typed field
     * name.
     */
    Combo fieldCombo;

    private Composite weightRow;
    private Table fieldTable;
    private FieldsTableViewer tableViewer;
    Composite panel;

    /** New weight value. */
    Text weightText;

    private IndexEditorModel indexConfig;
    /**
     * True while createControl or refresh fill widgets from the model. applyTo and the override
     * text listener skip their work during that time.
     */
    private boolean updating = false;

    /**
     * Field names from the host's index definition. They are the full set of combo choices, and
     * refreshFieldCombo subtracts the weighted ones from it.
     */
    private List fieldNames = new ArrayList();

    private IndexDialogModel host;

    /**
     * Builds the panel, fills it from host.getTarget() and returns it. updating stays true until
     * the end, so building the widgets never writes into the model.
     */
    public Composite createControl(IndexDialogModel host, Composite parent) {
        updating = true;
        this.host = host;
        indexConfig = host.getTarget().copy();
        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(LayoutBuilder.create().margins(0, 10).spacing(5, 5).build());
        panel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        Composite optionsGrid = new Composite(panel, SWT.NONE);
        optionsGrid.setLayout(LayoutBuilder.create().columns(3).build());
        optionsGrid.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        Label title = new Label(optionsGrid, SWT.NONE);
        title.setLayoutData(LayoutDataBuilder.create().span(3, 1).build());
        title.setText("Text options");
        title.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

        Label versionLabel = new Label(optionsGrid, SWT.NONE);
        versionLabel.setLayoutData(LayoutDataBuilder.create().minSize(25, SWT.DEFAULT).build());
        versionLabel.setText("Index version:");
        
        versionCombo = new Combo(optionsGrid, SWT.DROP_DOWN | SWT.READ_ONLY);
        versionCombo.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        // An item's index equals the version number it stands for, so applyTo stores the selection
        // index and refresh selects by version. For example, version 2 selects "2", and
        // "(default)" is stored as 0.
        versionCombo.setItems(new String[] { "(default)", "1", "2" });
        
        // Version "3" is offered only when the connection supports server version 3.2 or later.
        if (host.getConnection().supports(ServerVersion.of(3, 2))) {
            versionCombo.add("3");
        }
        versionCombo.select(0);
        versionCombo.addSelectionListener(new IndexVersionListener(this, host));
        WidgetUtils.createInfoIcon(optionsGrid,
                "You can specify the version of your text index here.\n\nMongoDB 3.2 introduced version 3.",
                400);
        
        Label languageLabel = new Label(optionsGrid, SWT.NONE);
        languageLabel.setLayoutData(LayoutDataBuilder.create().minSize(25, SWT.DEFAULT).build());
        languageLabel.setText("Default language:");

        languageCombo = new Combo(optionsGrid, SWT.DROP_DOWN | SWT.READ_ONLY);
        languageCombo.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        // "(default)" sits at index 0 and the IndexLanguage values follow in enum order, shown by
        // their full text.
        languageCombo.add(DEFAULT_OPTION);
        languageCombo.select(0);
        for (IndexLanguage lang : IndexLanguage.values()) {
            languageCombo.add(lang.getFullText());
        }
        languageCombo.select(0);
        languageCombo.addSelectionListener(new LanguageComboListener(this, host));

        WidgetUtils.createInfoIcon(optionsGrid,
                "The default language for the indexed data is English.\n\nTo specify a different language, choose from these available languages.",
                400);

        Label overrideLabel = new Label(optionsGrid, SWT.NONE);
        overrideLabel.setLayoutData(LayoutDataBuilder.create().minSize(25, SWT.DEFAULT).build());
        overrideLabel.setText("Language override:");

        languageOverrideText = new Text(optionsGrid, SWT.BORDER);
        languageOverrideText.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // Override edits go to the model at once, except while the widgets are being filled.
        languageOverrideText.addModifyListener(event -> {
            if (updating) {
                return;
            }
            applyTo(host.getTarget());
        });
        WidgetUtils.createInfoIcon(optionsGrid,
                "To use a field with a name other than \"language\" to specify the Language for a document, you can specify a language override when creating the index.",
                400);

        Composite fieldGroup = new Composite(panel, SWT.NONE);
        fieldGroup.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).span(3, 1)
                .build());
        fieldGroup.setLayout(LayoutBuilder.create().columns(4).build());

        Label fields = new Label(fieldGroup, SWT.NONE);
        fields.setLayoutData(LayoutDataBuilder.create().span(4, 1).build());
        fields.setText("Field weights");
        fields.setFont(
                FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

        weightRow = new Composite(fieldGroup, SWT.NONE);
        weightRow.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).span(4, 1).build());
        weightRow.setLayout(LayoutBuilder.create().columns(4).build());

        fieldCombo = new Combo(weightRow, SWT.DROP_DOWN);
        fieldCombo.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // The field names seed both the completion proposals and the combo items.
        host.getIndexDefinition().getFields(false)
                .forEach((field) -> fieldNames.add(field.getName()));
        new ComboCompletion(fieldCombo, (String[]) fieldNames.toArray(size -> new String[size]));
        fieldCombo.setItems((String[]) fieldNames.toArray(size -> new String[size]));

        weightText = new Text(weightRow, SWT.BORDER);
        weightText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).hint(50, SWT.DEFAULT)
                .grab(false, false).build());
        // A new weight starts at 1, the same value AddWeightListener uses for a blank entry.
        weightText.setText("1");

        WidgetUtils.createInfoIcon(weightRow,
                "For a text index, the weight of an indexed field denotes the significance of the field relative to the other indexed fields.\n\nThe default weight is 1 for the indexed fields.\n\nWARNING\nChoose the weights carefully in order to prevent the need to reindex.",
                400);

        ToolBar tools = (ToolBar) WidgetFactory.TOOLBAR.create(weightRow);
        tools.setLayoutData(LayoutDataBuilder.create().build());
        tools.setLayout(LayoutBuilder.create().build());

        ToolItem addItem = new ToolItem(tools, SWT.PUSH);
        addItem.setText("Add weight");
        addItem.setImage(IconLoader.load(IconName.Add));
        addItem.addSelectionListener(new AddWeightListener(this));

        ToolItem deleteTool = new ToolItem(tools, SWT.PUSH);
        deleteTool.setText("Remove weight");
        // Stays disabled until RemoveButtonUpdater sees a single Field2 row selected.
        deleteTool.setEnabled(false);
        deleteTool.setImage(IconLoader.load(IconName.Delete));
        deleteTool.addSelectionListener(
                new RemoveWeightListener(this, deleteTool, host));

        Composite tcomp = new Composite(fieldGroup, SWT.NONE);
        tcomp.setLayoutData(LayoutDataBuilder.create().span(4, 1).align(SWT.FILL, SWT.FILL).grab(true, true)
                .build());

        fieldTable = (Table) WidgetFactory.TABLE.create(tcomp);
        fieldTable.setLayout(LayoutBuilder.create().build());
        fieldTable.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).build());
        fieldTable.addSelectionListener(new RemoveButtonUpdater(this, deleteTool));

        TableColumn fieldColumn = new TableColumn(fieldTable, SWT.NONE);
        fieldColumn.setText("Field name");
        TableColumn weightColumn = new TableColumn(fieldTable, SWT.NONE);
        weightColumn.setText("Field weight");

        final TableColumnLayout tcl = new TableColumnLayout();
        // Equal weights split the table width evenly between the name and weight columns.
        tcl.setColumnData(fieldColumn, new ColumnWeightData(1));
        tcl.setColumnData(weightColumn, new ColumnWeightData(1));
        tcomp.setLayout(tcl);

        tableViewer = new FieldsTableViewer(fieldTable);
        TableViewerColumn nameColumn = new TableViewerColumn(tableViewer, fieldColumn);
        TableViewerColumn weightViewerColumn = new TableViewerColumn(tableViewer, weightColumn);
        nameColumn.setLabelProvider(new FieldNameLabelProvider2(this));
        weightViewerColumn.setLabelProvider(new FieldWeightLabelProvider(this));

        // Weights are edited in place only when the host is not read-only. A committed edit calls
        // applyTo, which copies all weights back to the model.
        if (!host.isReadOnly()) {
            weightViewerColumn.setEditingSupport(
                    new ColumnEditingSupport(tableViewer, (Consumer<Void>) value -> applyTo(host.getTarget())));

            TableViewerFocusCellManager focusCellManager =
                    new TableViewerFocusCellManager(tableViewer,
                            new CellNavigation(tableViewer));
            tableViewer.setFocusCellManager(focusCellManager);
            EditorActivation actSupport = new EditorActivation(tableViewer);
            TableViewerEditor.create(tableViewer, focusCellManager, actSupport, 40);
        }

        ArrayContentProvider cp = new ArrayContentProvider();
        tableViewer.setContentProvider(cp);

        // refresh sets this input again from the same model on the next line.
        tableViewer.setInput(host.getTarget().getWeights());

        refresh(host.getTarget());

        // Removes the names that already have weights from the combo choices. A read-only host has
        // disposed the weight row by now.
        if (!host.isReadOnly()) {
            refreshFieldCombo();
        }

        updating = false;
        return panel;
    }

    /**
     * Copies the model's weights, default language, override and version into the widgets. Each
     * step is skipped when the widget is disposed or the model value is null, so null model values
     * leave the current widget state in place.
     */
    public void refresh(IndexEditorModel model) {
        updating = true;
        if (isViewerInvalid(tableViewer)) {
            return;
        }

        tableViewer.setInput(model.getWeights());

        // The model stores a language name, and the combo is searched for that language's full
        // text.
        if (model.getDefaultLanguage() != null && !WidgetUtils.isDisposed(languageCombo)) {
            String language = model.getDefaultLanguage();
            IndexLanguage lang = IndexLanguage.getLanguageFromName(language);
            if (lang != null) {
                int idx = languageCombo.indexOf(lang.getFullText());
                if (idx >= 0 && idx < languageCombo.getItemCount()) {
                    languageCombo.select(idx);
                }
            }

            // An "english" name that IndexLanguage does not resolve is cleared to null in the
            // model.
            if (null == lang && "english".equals(language)) {
                model.setDefaultLanguage(null);
            }
        }
        
        if (model.getLanguageOverride() != null && !WidgetUtils.isDisposed(languageOverrideText)) {
            String language = model.getLanguageOverride();
            languageOverrideText.setText(language);
        }
        
        // A version outside the combo's items leaves the selection unchanged. For example, version
        // 3 on a connection that lacks the "3" item, where the item count is 3, selects nothing
        // new.
        if (model.getTextIndexVersion() != null && !WidgetUtils.isDisposed(versionCombo)) {
            int iv = model.getTextIndexVersion();
            if (iv >= 0 && iv < versionCombo.getItemCount()) {
                versionCombo.select(iv);
            }
        }

        // In read-only mode the whole weight-entry row (combo, weight text and tools) is disposed
        // and the option inputs are disabled. Once disposed, the row fails this check, so the
        // block runs only once.
        if (host.isReadOnly() && !WidgetUtils.isDisposed(panel) && !WidgetUtils.isDisposed(weightRow)
                && !WidgetUtils.isDisposed(versionCombo) && !WidgetUtils.isDisposed(languageCombo)
                && !WidgetUtils.isDisposed(languageOverrideText)) {
            weightRow.dispose();
            versionCombo.setEnabled(false);
            languageCombo.setEnabled(false);
            languageOverrideText.setEnabled(false);
        }

        updating = false;
    }

    /**
     * Remove the selected weight value.
     */
    final void removeSelectedWeight() {
        // Only the table row is removed. Callers such as RemoveWeightListener must call applyTo
        // afterwards to update the model.
        TableItem weight = getSelectedWeight();
        if (weight == null) {
            return;
        }

        removeItemAt(fieldTable.indexOf(weight));
    }

    /**
     * Finds the row by an exact, case-sensitive match on the name column and removes it. An
     * unknown name is ignored.
     */
    public void removeField(String fieldName) {
        TableItem item = findFieldItem(fieldName);
        if (item != null) {
            removeItemAt(fieldTable.indexOf(item));
        }
    }

    /**
     * The bounds check also absorbs an index of -1 from indexOf.
     */
    private void removeItemAt(int idx) {
        if (idx < 0 || idx >= fieldTable.getItems().length) {
            return;
        }

        fieldTable.remove(idx);
    }

    /**
     * Returns null when the table is disposed, when the selection is empty or has more than one
     * row, or when the row's data is not a Field2.
     */
    final TableItem getSelectedWeight() {
        if (WidgetUtils.isDisposed(fieldTable)) {
            return null;
        }

        TableItem[] selection = fieldTable.getSelection();
        if (selection != null && selection.length == 1
                && selection[0].getData() instanceof Field2) {
            return selection[0];
        }

        return null;
    }

    /**
     * Add a new weight value.
     *
     * @param fieldName The name of the field.
     * @param weight The weight of the field.
     */
    public void addWeight(String fieldName, int weight) {
        // A name already in the table is silently ignored, so adding "title" twice keeps the first
        // weight.
        if (WidgetUtils.isDisposed(fieldTable) || hasField(fieldName)) {
            return;
        }

        TableItem i = new TableItem(fieldTable, SWT.NONE);
        i.setText(0, fieldName);
        i.setText(1, String.valueOf(weight));

        // The row's Field2 is what collectWeights returns. The cell texts are only for display.
        Field2 field = new Field2(fieldName, FieldType.NUMBER_INT, weight);
        i.setData(field);

        // Resets the entry row for the next weight: first combo item and weight 1.
        fieldCombo.select(0);
        weightText.setText("1");

        applyTo(host.getTarget());
    }

    private boolean hasField(String fieldName) {
        if (WidgetUtils.isDisposed(fieldTable)) {
            return false;
        }

        return findFieldItem(fieldName) != null;
    }

    private TableItem findFieldItem(String fieldName) {
        if (WidgetUtils.isDisposed(fieldTable)) {
            return null;
        }

        for (TableItem item : fieldTable.getItems()) {
            if (item.getText(0).equals(fieldName)) {
                return item;
            }
        }

        return null;
    }

    protected boolean isViewerInvalid(FieldsTableViewer viewer) {
        return viewer == null || WidgetUtils.isDisposed(viewer.getControl());
    }

    /**
     * Writes the language, override, version and weights from the widgets into the model, skipping
     * disposed widgets. It then fires the host's change event and does nothing while updating is
     * true.
     */
    public void applyTo(IndexEditorModel model) {
        if (updating) {
            return;
        }
        
        if (!WidgetUtils.isDisposed(languageCombo)) {
            String lang = languageCombo.getText();
            String langName = null;
            // "(default)" and any text IndexLanguage cannot match both give a null default
            // language. Otherwise the model gets the enum constant's name.
            if (DEFAULT_OPTION.equals(lang)) {
                langName = null;
            } else {
                IndexLanguage indexLang = IndexLanguage.fromFullText(lang);
                if (indexLang == null) {
                    langName = null;
                } else {
                    langName = indexLang.name();
                }
            }
            model.setDefaultLanguage(langName);
        }

        if (!WidgetUtils.isDisposed(languageOverrideText)) {
            model.setLanguageOverride(languageOverrideText.getText());
        }

        if (!WidgetUtils.isDisposed(versionCombo)) {
            // Stores the selection index as the version, so "(default)" becomes 0. SWT returns -1
            // when nothing is selected.
            model.setTextIndexVersion(versionCombo.getSelectionIndex());
        }
        
        if (!WidgetUtils.isDisposed(fieldTable)) {
            model.setWeights(collectWeights());
        }

        host.fireIndexInfoChanged();
    }

    /**
     * Collect all weight elements.
     *
     * @return The collected weight values.
     */
    private List collectWeights() {
        // Gathers the Field2 objects in table row order and skips rows without Field2 data. A
        // disposed table gives an empty list.
        List weights = new LinkedList();

        if (WidgetUtils.isDisposed(fieldTable)) {
            return weights;
        }

        for (TableItem item : fieldTable.getItems()) {
            if (item.getData() instanceof Field2) {
                weights.add((Field2) item.getData());
            }
        }

        return weights;
    }

    /**
     * Rebuilds the combo from fieldNames and then removes each name that already has a weight row.
     * For example, fieldNames [a, b, c] with a row for b leaves [a, c]. A weighted name that is
     * not in fieldNames is never added to the combo.
     */
    final void refreshFieldCombo() {
        if (WidgetUtils.isDisposed(fieldCombo) || WidgetUtils.isDisposed(fieldTable)) {
            return;
        }

        TableItem[] items = fieldTable.getItems();
        fieldCombo.setItems((String[]) fieldNames.toArray(size -> new String[size]));
        for (TableItem item : items) {
            Field2 field = (Field2) item.getData();
            if (StringUtils.isNotBlank(field.getName()) && fieldNames.contains(field.getName())) {
                fieldCombo.remove(field.getName());
            }
        }
    }
}
