package app.eldanex.gui;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bson.BSONException;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNumber;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.json.JsonParseException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.settings.AppSettings;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.json.shell.format.JsonFormatter;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Input option for specifying the index hint. Its state can be saved and restored through the CopyOperation protocol.
 */
public final class IndexHintComposite extends Composite implements CopyOperation {
    /**
     * Comment shown in the index specification editor; removed before the text is parsed.
     */
    private static final String SPEC_PLACEHOLDER =
        "// Provide a specification document \n" + "\t// describing an existing collection index";

    /**
     * The 'Use index hint' checkbox.
     */
    final Button useHintButton;

    /**
     * Controls composite.
     */
    private final Composite controlsComposite;

    /**
     * Perform collection scan radio button.
     */
    Button collectionScanButton;

    /**
     * Combo dropdown for specifying the collection scan order.
     */
    private Combo scanDirectionCombo;

    /**
     * Select index name radio button.
     */
    Button indexNameButton;

    /**
     * Combo dropdown for selecting an index name.
     */
    private Combo indexNameCombo;

    /**
     * Provide index specification document radio button.
     */
    Button specButton;

    /**
     * Editor for specifying an index hint specification document.
     */
    HighlightableEditor specEditor;

    /**
     * Last processed value of the text editor.
     */
    String lastSpecText;

    /**
     * Whether an index hint is used.
     */
    boolean useIndexHint = false;

    /**
     * Indicate the option that is currently selected.
     */
    ScanMode hintType = ScanMode.COLLECTION_SCAN;

    /**
     * Current hint value. A collection scan is expressed as a {@code $natural} document.
     */
    private BsonValue hintValue = null;

    /**
     * List containing listeners to run when the user makes a selection.
     */
    private final List changeListeners = new ArrayList<>();

    /**
     * Method to use to generate names for drop down lists.
     */
    private Supplier indexNamesSupplier;

    /**
     * An error message if there is any.
     */
    private String errorMessage;

    /**
     * Index name restored from a saved state, selected once the index names are loaded.
     */
    private String pendingIndexName = null;

    /**
     * Method for updating the displayed query code.
     */
    private Runnable queryCodeUpdater;

    /**
     * Instance key.
     */
    private static final String STATE_KEY = "IndexHintComposite";

    /**
     * Initialize the widget.
     *
     * @param parent             Parent composite.
     * @param style              Client widget style.
     * @param namesProvider      A provider that will supply index names when requested through the {@code get()} method.
     * @param queryCodeUpdater   A method that updates already drawn query code.
     *
     * @return The index hint composite.
     */
    public static IndexHintComposite create(Composite parent, int style, Supplier namesProvider, Runnable queryCodeUpdater) {
        // These parameter keys must match those read by the restoring constructor. A saved
        // instance is tried first.
        ParamMap request = new ParamMap("parent", parent, "style", style, "indexNamesSupplier", namesProvider, "updateQueryCodeWidget", queryCodeUpdater);
        IndexHintComposite result = CopyOperation.find(IndexHintComposite.class, request);
        // registerInstance is called only on the path that builds a fresh panel.
        if (result == null) {
            result = new IndexHintComposite(parent, style, namesProvider, queryCodeUpdater);
            result.registerInstance();
        }
        return result;
    }

    /**
     * Create the panel from a saved state.
     *
     * @param state  Serializable state object.
     * @param params Constructor parameters.
     */
    IndexHintComposite(IndexHintComposite2 state, ParamMap params) {
        // All controls are built first, so the saved values below are applied to existing widgets.
        this((Composite) params.get("parent"),
             (Integer) params.get("style"),
             (Supplier) params.get("indexNamesSupplier"),
             (Runnable) params.get("updateQueryCodeWidget"));

        // Missing keys keep the defaults: hint off and collection scan.
        if (state.get("useIndexHint") != null) {
            useIndexHint = (Boolean) state.get("useIndexHint");
        }

        if (state.get("indexHintType") != null) {
            // Version 1 stored the enum object itself. Later versions store its name, read with
            // valueOf, which throws on an unknown name.
            if (state.getVersion() == 1) {
                hintType = (ScanMode) state.get("indexHintType");
            } else {
                hintType = ScanMode.valueOf((String) state.get("indexHintType"));
            }
            // Versions up to 2 restore each widget by key, and newer versions use restoreState.
            // Widgets are restored only when a hint type was saved.
            if (state.getVersion() <= 2) {
                restoreLegacyState(scanDirectionCombo, "scanDirectionDropDown");
                restoreLegacyState(indexNameCombo, "indexNamesDropDown");
                restoreLegacyState(specEditor, "indexSpecEditor");
                finishLegacyRestore();
            } else {
                restoreState(state);
            }
        }
        // The checkbox and enabled states are synced to the restored flag.
        useHintButton.setSelection(useIndexHint);
        updateEnabledState();
    }

    /**
     * Create the panel and its controls.
     *
     * @param parent             Parent composite.
     * @param style              Client widget style.
     * @param namesProvider      A provider that will supply index names when requested through the {@code get()} method.
     * @param queryCodeUpdater   A method that updates already drawn query code.
     */
    private IndexHintComposite(Composite parent, int style, Supplier namesProvider, Runnable queryCodeUpdater) {
        super(parent, style);

        indexNamesSupplier = namesProvider;
        this.queryCodeUpdater = queryCodeUpdater;

        // Two columns, with the checkbox and the options area each spanning both.
        setLayout(LayoutBuilder.fillDefaults().margins(0, 0).columns(2).build());

        useHintButton = WidgetUtils.createCheckBox(this);
        useHintButton.setText("Use index hint");
        useHintButton.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        useHintButton.addSelectionListener(new IndexHintUseToggleListener(this));

        controlsComposite = new Composite(this, SWT.NONE);
        controlsComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        // Column one holds each option's radio row and column two holds its combo or editor. The
        // margins indent the options under the checkbox.
        controlsComposite.setLayout(LayoutBuilder.fillDefaults().margins(20, 5).columns(2).build());

        // Rows are created in grid order: each row adds its composite to column one, then its
        // input to column two.
        createScanRow();
        createIndexNameRow();
        createSpecRow();

        // Applies the initial disabled state, since useIndexHint starts as false.
        updateEnabledState();
    }

    /**
     * Restore the scan direction selection and index values.
     *
     * @param state The persisted state object.
     */
    void restoreState(IndexHintComposite2 state) {
        if (state.get("collectionScanIndex") != null) {
            // Selects by position, which assumes the SortOrder items are still in the same order
            // as when they were saved.
            scanDirectionCombo.select((Integer) state.get("collectionScanIndex"));
        }
        if (state.get("indexName") != null) {
            /* Selected once the index names are loaded. */
            pendingIndexName = (String) state.get("indexName");
        }
        if (state.get("indexSpecText") != null) {
            specEditor.loadText((String) state.get("indexSpecText"));
        }
    }

    /**
     * Add widgets for selecting a collection scan action to the visible client area.
     */
    private void createScanRow() {
        Composite rowComposite = new Composite(controlsComposite, SWT.NONE);
        rowComposite.setLayout(LayoutBuilder.fillDefaults().build());
        rowComposite.setLayoutData(LayoutDataBuilder.create().build());

        collectionScanButton = new Button(rowComposite, SWT.RADIO);
        collectionScanButton.setText("Perform collection scan:");
        // Collection scan is selected by default to match the initial hintType.
        collectionScanButton.setSelection(true);
        collectionScanButton.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.TOP).build());
        collectionScanButton.addSelectionListener(new CollectionScanListener(this));

        scanDirectionCombo = (Combo) WidgetFactory.COMBO.create(controlsComposite);
        scanDirectionCombo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // One item per SortOrder constant, in declaration order. updateHintValue maps the text
        // back with SortOrder.fromString.
        Arrays.stream(SortOrder.values()).forEach(item -> scanDirectionCombo.add(item.toString()));
        scanDirectionCombo.select(0);
        scanDirectionCombo.addSelectionListener(new ResetListener(this));
    }

    /**
     * Add widgets for selecting an existing index name to the visible client area.
     */
    private void createIndexNameRow() {
        Composite rowComposite = new Composite(controlsComposite, SWT.NONE);
        rowComposite.setLayout(LayoutBuilder.fillDefaults().build());
        rowComposite.setLayoutData(LayoutDataBuilder.create().build());

        indexNameButton = new Button(rowComposite, SWT.RADIO);
        indexNameButton.setText("Select index name:");
        indexNameButton.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.TOP).build());
        indexNameButton.addSelectionListener(new IndexNameListener(this));

        indexNameCombo = (Combo) WidgetFactory.COMBO.create(controlsComposite);
        indexNameCombo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Filled only if a supplier is set. With no names, select(0) selects nothing and the name
        // hint stays null.
        refreshIndexNames();
        indexNameCombo.select(0);
        indexNameCombo.addSelectionListener(new ClearFilterListener(this));
    }

    /**
     * Add a widget for specifying an index document.
     */
    private void createSpecRow() {
        Composite rowComposite = new Composite(controlsComposite, SWT.NONE);
        rowComposite.setLayout(LayoutBuilder.fillDefaults().build());
        rowComposite.setLayoutData(LayoutDataBuilder.create().hint(SWT.DEFAULT, 100).build());

        specButton = new Button(rowComposite, SWT.RADIO);
        specButton.setText("Provide index specification:");
        specButton.addSelectionListener(new IndexSpecDocListener(this));

        specEditor = new HighlightableEditor(controlsComposite, SWT.BORDER, AnalysisService.JAVA_JSON, 6);
        // The placeholder is comment text inside braces. updateHintValue strips it before parsing.
        specEditor.loadText("{\n\t" + SPEC_PLACEHOLDER + "\n}");
        specEditor.addModifyListener((ModifyListener) e -> {
            String text = specEditor.getText();
            // Only react when the text actually changed.
            if (!text.equals(lastSpecText)) {
                // The value is recomputed before state and listeners are told. lastSpecText is
                // recorded last so the same text does not fire twice.
                updateHintValue();
                fireStateChanged();

                notifyListeners();

                lastSpecText = text;
            }
        });
        specEditor.getSourceViewer().getTextWidget().addKeyListener(new FilterTextKeyListener(this));
    }

    /**
     * Enable or disable the controls according to {@code useIndexHint} and select the radio button of the current option.
     */
    final void updateEnabledState() {
        // Row composites are walked one level down so their radio buttons follow the checkbox. The
        // editor is also a Composite, but only the editor itself is toggled.
        for (Control child : controlsComposite.getChildren()) {
            if (child instanceof Composite && !(child instanceof HighlightableEditor)) {
                for (Control grandChild : ((Composite) child).getChildren()) {
                    grandChild.setEnabled(useIndexHint);
                }
            }
            child.setEnabled(useIndexHint);
        }
        // Each radio button sits in its own row composite, so SWT does not group them. Exactly one
        // selection is kept here from hintType.
        collectionScanButton.setSelection(hintType == ScanMode.COLLECTION_SCAN);
        indexNameButton.setSelection(hintType == ScanMode.INDEX_NAME);
        specButton.setSelection(hintType == ScanMode.INDEX_SPEC_DOC);
        // Narrows enablement to the selected option's input and recomputes the hint value.
        updateControlStates();
    }

    /**
     * Enable the correct widget for the current index option selection.
     */
    final void updateControlStates() {
        // Only the selected option's input is enabled, and only while the hint is on.
        scanDirectionCombo.setEnabled(useIndexHint && hintType == ScanMode.COLLECTION_SCAN);
        indexNameCombo.setEnabled(useIndexHint && hintType == ScanMode.INDEX_NAME);
        specEditor.setEnabled(useIndexHint && hintType == ScanMode.INDEX_SPEC_DOC);
        updateHintValue();
    }

    /**
     * Update the current index hint value from the composite state.
     */
    final void updateHintValue() {
        // The value and error are reset on every call. With the hint off, both stay null.
        BsonValue value = null;
        errorMessage = null;
        if (useIndexHint) {
            switch (hintType) {
                case COLLECTION_SCAN:
                    // NATURAL yields { $natural: 1 } and REVERSE yields { $natural: -1 }. Any
                    // other direction leaves the value null.
                    int index = scanDirectionCombo.getSelectionIndex();
                    SortOrder direction = SortOrder.fromString(scanDirectionCombo.getItem(index));
                    if (direction == SortOrder.NATURAL) {
                        value = new BsonDocument("$natural", new BsonInt32(1));
                    } else if (direction == SortOrder.REVERSE) {
                        value = new BsonDocument("$natural", new BsonInt32(-1));
                    }
                    break;
                case INDEX_NAME:
                    index = indexNameCombo.getSelectionIndex();
                    // With no selection (-1), for example an empty name list, the value stays
                    // null.
                    if (index >= 0) {
                        value = new BsonString(indexNameCombo.getItem(index));
                    }
                    break;
                case INDEX_SPEC_DOC:
                    // If parsing fails, the value stays an empty document and errorMessage holds
                    // the reason.
                    if (!specEditor.getText().isEmpty()) {
                        value = new BsonDocument();
                        try {
                            // The placeholder is removed as a regular expression. Untouched text
                            // becomes "{\n\t\n}", which parses to an empty document.
                            value = BsonDocument.parse(specEditor.getText().replaceAll(SPEC_PLACEHOLDER, ""));
                        } catch (JsonParseException | BSONException e) {
                            errorMessage = e.getMessage();
                        } catch (NumberFormatException e) {
                            // Example message: "Illegal number: " followed by the exception text.
                            errorMessage = "Illegal number: " + e.getMessage();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        hintValue = value;
    }

    /**
     * Set the hint to the provided value, if any. A {@code null} value turns the index hint off.
     *
     * @param value The BSON value specifying the collection index or scan parameters.
     *
     * @throws EldaNexException If the index hint is malformed.
     */
    public void setHint(BsonValue value) throws EldaNexException {
        // A null value turns the hint off and clears the value. Widget selections are left as they
        // are.
        if (value != null) {
            useIndexHint = true;
            // A string names an index, a document with $natural is a collection scan, and any
            // other document is an index specification.
            if (value instanceof BsonString) {
                applyIndexNameHint((BsonString) value);
            } else if (value instanceof BsonDocument) {
                BsonDocument document = (BsonDocument) value;
                if (document.containsKey("$natural")) {
                    applyNaturalHint(document);
                } else {
                    applySpecHint(document);
                }
            } else {
                throw new EldaNexException("The hint must either be an index name or an index specification document.");
            }
        } else {
            useIndexHint = false;
            hintValue = null;
        }
        // updateEnabledState recomputes hintValue from the widgets. For example, { $natural: 5 }
        // ends up as { $natural: 1 }.
        useHintButton.setSelection(useIndexHint);
        updateEnabledState();
        // Only the state change is fired here. Change listeners run on user actions, not on this
        // call.
        fireStateChanged();
    }

    /**
     * Update the panel to show an index hint value.
     *
     * @param value The BSON value specifying a collection index.
     *
     * @throws EldaNexException If the index is not found.
     */
    private void applyIndexNameHint(BsonString value) throws EldaNexException {
        // The name must already be in the combo, so the index names have to be loaded before a
        // name hint is applied.
        int selectedIndex = indexNameCombo.indexOf(value.getValue());
        if (selectedIndex >= 0) {
            hintType = ScanMode.INDEX_NAME;
            indexNameCombo.select(selectedIndex);
        } else {
            throw new EldaNexException(String.format("Index with the name \"%s\" does not exist in the current collection.", value.getValue()));
        }
    }

    /**
     * Update the panel to show a {@code $natural} value. The field MUST exist in the index hint Document.
     *
     * @param value The BSON value specifying collection scan parameters.
     *
     * @throws EldaNexException If the value is not a valid collection scan hint.
     */
    private void applyNaturalHint(BsonDocument value) throws EldaNexException {
        BsonValue hintNumber = value.get("$natural");
        // A numeric string is accepted, so "-1" becomes -1. A non-numeric string is rejected.
        if (hintNumber instanceof BsonString) {
            try {
                hintNumber = new BsonInt64(Long.parseLong(((BsonString) hintNumber).getValue()));
            } catch (NumberFormatException e) {
                throw new EldaNexException("The value of the \"$natural\" field in the index hint must be an integer.");
            }
        }
        if (hintNumber instanceof BsonNumber) {
            hintType = ScanMode.COLLECTION_SCAN;
            int position;
            // Only the sign matters: zero or more selects NATURAL and a negative number selects
            // REVERSE, so 5 maps to NATURAL.
            if (((BsonNumber) hintNumber).longValue() >= 0) {
                position = scanDirectionCombo.indexOf(SortOrder.NATURAL.toString());
            } else {
                position = scanDirectionCombo.indexOf(SortOrder.REVERSE.toString());
            }
            scanDirectionCombo.select(position);
        } else {
            throw new EldaNexException("The value of the \"$natural\" field in the index hint must be an integer.");
        }
    }

    /**
     * Update the panel to show an index specification document.
     *
     * @param value The BSON value specifying an index document.
     */
    private void applySpecHint(BsonDocument value) {
        hintType = ScanMode.INDEX_SPEC_DOC;
        // Shown as JSON formatted with the user's settings. hintValue is later parsed back from
        // this text.
        specEditor.setText(JsonFormatter.format(value.toJson(), AppSettings.getInstance().getJsonFormatOptions()));
    }

    /**
     * Restores a widget of a state saved by version 2 or older, which kept each widget's value
     * under its own key: the combo's selected index or item, the editor's text.
     */
    private void restoreLegacyState(Combo combo, String key) {
        Object value = CopyOperation.getCurrent().get(key);
        if (value instanceof Integer) {
            combo.select((Integer) value);
        } else if (value instanceof String) {
            pendingIndexName = combo == indexNameCombo ? (String) value : pendingIndexName;
            combo.select(combo.indexOf((String) value));
        }
    }

    private void restoreLegacyState(HighlightableEditor editor, String key) {
        if (CopyOperation.getCurrent().get(key) instanceof String) {
            editor.loadText((String) CopyOperation.getCurrent().get(key));
        }
    }

    /** Stores the restored legacy state again in the current format. */
    private void finishLegacyRestore() {
        fireStateChanged();
    }

    /** The panel's state changed, so it is stored again. */
    final void fireStateChanged() {
        markModified();
    }

    /** After a change by the user: stores the state and updates the query code shown. */
    final void refreshPanel() {
        fireStateChanged();
        if (queryCodeUpdater != null) {
            queryCodeUpdater.run();
        }
    }

    /**
     * Return the latest message.
     *
     * @return The error message (if it exists).
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Return the current hint value, if any.
     *
     * @return The hint value.
     */
    public Optional getHintValue() {
        // Empty while the hint is off or the selected option yields nothing. After a parse failure
        // it holds an empty document instead.
        return Optional.ofNullable(hintValue);
    }

    /**
     * Register a runnable object to execute when the user makes a selection in either of the options.
     *
     * @param listener The object that will be called when the user makes a selection.
     */
    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    /**
     * A method used to execute all listeners when the user makes a selection.
     */
    final void notifyListeners() {
        // Listeners run in registration order. One registered twice runs twice.
        changeListeners.forEach((Consumer<Runnable>) Runnable::run);
    }

    /**
     * Set the method to use to generate index names for the drop down.
     *
     * @param namesProvider A method to use to obtain index names from a connection.
     */
    public void setIndexNamesSupplier(Supplier namesProvider) {
        // The combo is not reloaded here. Call refreshIndexNames afterwards.
        indexNamesSupplier = namesProvider;
    }

    /**
     * Reload the index names from the supplier and restore the selection.
     */
    public void refreshIndexNames() {
        // Without a supplier, the combo keeps its current items.
        if (indexNamesSupplier != null) {
            // The old position is reused after reloading, so it selects whatever name now sits at
            // that position.
            int selectedIndex = indexNameCombo.getSelectionIndex();
            indexNameCombo.removeAll();
            Collection<String> indexNames = (Collection<String>) indexNamesSupplier.get();
            indexNames.forEach(indexNameCombo::add);
            // A restored name takes precedence. It is not cleared here, so each reload selects it
            // again when present, and an absent name falls back to the first item.
            if (pendingIndexName != null) {
                selectedIndex = indexNameCombo.indexOf(pendingIndexName);
            }
            // Fall back to the first item if the index is out of range.
            indexNameCombo.select(selectedIndex >= 0 && selectedIndex < indexNameCombo.getItemCount() ? selectedIndex : 0);
            // Listeners and the query code are updated only while the hint is on and the name
            // option is selected, since only then does the list affect the hint.
            if (useHintButton.getSelection() && indexNameButton.getSelection()) {
                updateHintValue();
                fireStateChanged();
                notifyListeners();

                queryCodeUpdater.run();
            }
        }
    }

    /**
     * Compute the maximum width of the radio buttons and of the input controls. The result can be used to align components in grid rows.
     *
     * @return Pixel width of the buttons and of the input controls.
     */
    public int[] computeControlWidths() {
        // rm holds the widest button and rc the widest combo or editor, each at its preferred
        // size. Example: buttons of 140 and 160 and a combo of 200 give {160, 200}.
        int rm = 0;
        int rc = 0;
        for (Control w : controlsComposite.getChildren()) {
            if (w instanceof Button) {
                rm = Math.max(rm, w.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            } else if (w instanceof Combo || w instanceof HighlightableEditor) {
                rc = Math.max(rc, w.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            } else if (w instanceof Composite) {
                for (Control b : ((Composite) w).getChildren()) {
                    if (b instanceof Button) {
                        rm = Math.max(rm, b.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
                    }
                }
            }
        }
        return new int[] {rm, rc};
    }

    /**
     * Update widget label and combo sizes so that they are of the same size.
     *
     * @param sizes Array containing the button and the combo control sizes.
     */
    public void alignControls(int[] sizes) {
        // sizes must hold at least two entries in the order returned by computeControlWidths.
        for (Control w : controlsComposite.getChildren()) {
            if (w instanceof Label) {
                w.setLayoutData(LayoutDataBuilder.create().hint(sizes[0], SWT.DEFAULT).build());
            } else if (w instanceof Combo || w instanceof HighlightableEditor) {
                // The existing layout data is replaced. The new hints take effect on the next
                // layout pass.
                w.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(sizes[1], SWT.DEFAULT).build());
            } else if (w instanceof Composite) {
                for (Control b : ((Composite) w).getChildren()) {
                    if (b instanceof Button) {
                        b.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.TOP).hint(sizes[0], SWT.DEFAULT).build());
                    }
                }
            }
        }
    }

    /**
     * Return the key identifying a persisted IndexHintComposite.
     *
     * @return String, key for the index hint state.
     */
    public static String getSubordinateStateKey() {
        return "indexHintComposite";
    }

    /**
     * Store the state of the index hint widget.
     *
     * @return The state of the widget.
     */
    public IndexHintComposite2 saveState() {
        IndexHintComposite2 result = new IndexHintComposite2();
        // The stored types must match what the restoring constructor reads: Boolean, the enum name
        // as a String, an Integer and Strings.
        result.put("useIndexHint", Boolean.valueOf(useIndexHint));
        result.put("indexHintType", hintType.name());
        // The combo position is saved rather than its text, and restoreState selects by that
        // position.
        result.put("collectionScanIndex", Integer.valueOf(scanDirectionCombo.getSelectionIndex()));
        // The name is saved only while one is selected. On restore it stays pending until the
        // names are loaded.
        if (indexNameCombo.getSelectionIndex() >= 0) {
            result.put("indexName", indexNameCombo.getItem(indexNameCombo.getSelectionIndex()));
        }
        // The full editor text, including the placeholder, is saved and reloaded unchanged.
        result.put("indexSpecText", specEditor.getText());
        return result;
    }

    /**
     * Register the XStream alias of the hint type.
     */
    public static void registerConverters(XStream xs) {
        // Saved state refers to ScanMode through this alias. Renaming the enum leaves reading
        // intact, but changing the alias string does not.
        xs.aliasType("t3.eldanex.gui.cy", ScanMode.class);
    }

    @Override
    public PropertyBag getState() {
        // The CopyOperation protocol reads the state through saveState.
        return saveState();
    }
}
