/*
 * Builds an SWT panel for editing a collation: a checkbox turns custom collation on or off, and
 * nine combo rows below it, one per collation key, are enabled only while it is on. The composite
 * keeps a BSON collationDocument and hands callers a checked copy of it through
 * getCollationDocument. After setCollation, every change listener gets that copy. setCollation
 * first cleans the incoming document down to the known keys and accepted values, then runs the
 * refresh callbacks that resync the checkbox and rows. saveState records the flag and each row's
 * selected index, and the state-taking constructor reads them back.
 */
package app.eldanex.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.index.collation.AlternateOptions;
import t3.eldanex.gui.index.collation.CaseFirstOptions;
import t3.eldanex.gui.index.collation.CollationUtils;
import t3.eldanex.gui.index.collation.MaxVariableOptions;
import t3.eldanex.gui.index.collation.StrengthOptions;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

public final class CollationOptionsComposite extends Composite implements CopyOperation {
    /**
     * Holds the option rows; its direct Label and Combo children are what the width methods
     * measure and resize.
     */
    private final Composite customOptionsPanel;
    /**
     * The nine ComboSetting rows in display order; the enable, restore and collect loops all walk
     * this list.
     */
    private final List optionRows;
    final Button useCustomCheckbox;
    private final Runnable overallFocusCallback;
    /**
     * Starts false and is set by setCollation and the state constructor. getCollationDocument
     * returns empty while it is false, and the refresh callback copies it onto the checkbox.
     */
    boolean useCustomCollation;
    /**
     * Final and only changed in place, so every holder of this reference sees setCollation's clear
     * and putAll.
     */
    final Document collationDocument;
    /**
     * A set, so registering the same consumer twice keeps one entry; a HashSet gives no fixed
     * calling order.
     */
    private final Set changeListeners;
    final Set refreshCallbacks;
    /**
     * Set only by markUserChanged and never cleared in this class.
     */
    private boolean userChanged;
    private static final String compositeName = "CollationOptionsComposite";

    /**
     * Returns the instance CopyOperation.find yields for these three parameters; only a newly
     * built one goes through initComponents.
     */
    public static CollationOptionsComposite create(Composite parent, int style, Runnable overallFocus) {
        ParamMap params = new ParamMap("parent", parent, "style", style, "overallFocus", overallFocus);
        CollationOptionsComposite existing = CopyOperation.find(CollationOptionsComposite.class, params);
        if (existing == null) {
            existing = new CollationOptionsComposite(parent, style, overallFocus);
            existing.initComponents();
        }

        return existing;
    }

    public CollationOptionsComposite(Composite parent, int style) {
        this(parent, style, null);
    }

    private CollationOptionsComposite(Composite parent, int style, Runnable overallFocus) {
        super(parent, style);
        this.useCustomCollation = false;
        this.collationDocument = new Document();
        this.changeListeners = new HashSet();
        this.refreshCallbacks = new HashSet();
        this.overallFocusCallback = overallFocus;
        // Two columns with no margins, so the checkbox and the options panel below it each span
        // both columns.
        this.setLayout(LayoutBuilder.fillDefaults().margins(0, 0).columns(2).build());
        this.useCustomCheckbox = WidgetUtils.createCheckBox(this);
        this.useCustomCheckbox.setText("Use custom collation");
        this.useCustomCheckbox.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        this.useCustomCheckbox.addFocusListener(new CollationFocusListener(this));
        this.useCustomCheckbox.addSelectionListener(new CollationSelectionListener(this));
        this.customOptionsPanel = new Composite(this, SWT.NONE);
        this.useCustomCheckbox.addSelectionListener(new CollationToggleListener(this));
        // Copies the flag onto the checkbox and re-applies row enablement; runRefreshCallbacks
        // runs it from initComponents and after setCollation.
        this.refreshCallbacks.add((Runnable) () -> {
            this.useCustomCheckbox.setSelection(this.useCustomCollation);
            this.updateEnabledState();
        });
        this.customOptionsPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        // Margins of 20 by 5 indent the rows under the checkbox; the two columns give each row a
        // label cell and a combo cell.
        this.customOptionsPanel.setLayout(LayoutBuilder.fillDefaults().margins(20, 5).columns(2).build());
        this.optionRows = new LinkedList();
        // The keys passed to the nine rows are the same nine keys sanitizeCollation keeps, one row
        // per collation key.
        ComboSetting localeSetting = new ComboSetting(this, this.customOptionsPanel, "Locale:", "locale", CollationUtils.LOCALES, "locale");
        ComboSetting strengthSetting = new ComboSetting(this, this.customOptionsPanel, "Strength:", "strength", StrengthOptions.getStrengthMapForDropDownOptions(), "strength");
        ComboSetting caseLevelSetting = new ComboSetting(this, this.customOptionsPanel, "Use Case-Level:", "caseLevel", newBooleanOptions(), "caseLevel");
        ComboSetting caseFirstSetting = new ComboSetting(this, this.customOptionsPanel, "Case-First:", "caseFirst", CaseFirstOptions.getCaseFirstMapForDropdown(), "caseFirst");
        ComboSetting numericSetting = new ComboSetting(this, this.customOptionsPanel, "Numeric Ordering:", "numericOrdering", newBooleanOptions(), "numericOrdering");
        ComboSetting alternateSetting = new ComboSetting(this, this.customOptionsPanel, "Alternate:", "alternate", AlternateOptions.getAlternateMapForDropdown(), "alternate");
        ComboSetting maxVariableSetting = new ComboSetting(this, this.customOptionsPanel, "Max-Variable:", "maxVariable", MaxVariableOptions.getMaxVariableMapForDropDown(), "maxVariable");
        ComboSetting backwardsSetting = new ComboSetting(this, this.customOptionsPanel, "Backwards:", "backwards", newBooleanOptions(), "backwards");
        ComboSetting normalizationSetting = new ComboSetting(this, this.customOptionsPanel, "Normalization:", "normalization", newBooleanOptions(), "normalization");
        // This list order is the order in which rows are enabled, restored and collected.
        this.optionRows.add(localeSetting);
        this.optionRows.add(strengthSetting);
        this.optionRows.add(caseLevelSetting);
        this.optionRows.add(caseFirstSetting);
        this.optionRows.add(numericSetting);
        this.optionRows.add(alternateSetting);
        this.optionRows.add(maxVariableSetting);
        this.optionRows.add(backwardsSetting);
        this.optionRows.add(normalizationSetting);
        // The flag is still false here, so every row starts disabled.
        this.updateEnabledState();
    }

    /**
     * Sets each row's enabled state from useCustomCollation; the checkbox itself is left alone.
     */
    final void updateEnabledState() {
        Iterator rows = this.optionRows.iterator();

        while(rows.hasNext()) {
            ComboSetting setting = (ComboSetting)rows.next();
            setting.setEnabled(this.useCustomCollation);
        }

    }

    /**
     * Rebuilds the widgets through the private constructor from the saved parent, style and focus
     * callback, then applies the saved values.
     */
    CollationOptionsComposite(CollationState state, ParamMap params) {
        this((Composite)params.get("parent"), (Integer)params.get("style"), (Runnable)params.get("overallFocus"));
        // A missing flag keeps the default of false.
        if (state.get("useCustomCollation") != null) {
            this.useCustomCollation = (Boolean)state.get("useCustomCollation");
        }

        // A state with exactly one entry is read row by row from CopyOperation.getCurrent() by
        // setting key, and then selection events run each row's handling. A state of any other
        // size is read from its collationParams map.
        if (state.size() == 1) {
            this.optionRows.forEach((Consumer<ComboSetting>) setting -> this.restoreSetting(setting.combo, setting.settingKey));
            this.restoreSelections();
        } else {
            this.restoreState(state);
        }

        // Brings the checkbox and the row enablement in line with the restored flag.
        this.useCustomCheckbox.setSelection(this.useCustomCollation);
        this.updateEnabledState();
    }

    /** Keeps the state of a newly built composite in its holder's state and shows its rows. */
    private void initComponents() {
        this.registerInstance();
        this.runRefreshCallbacks();
    }

    /**
     * Lays out the options panel first and then the whole composite, both with changed and all
     * set, so cached sizes of every descendant are recomputed.
     */
    final void refreshLayout() {
        this.customOptionsPanel.layout(true, true);
        this.layout(true, true);
    }

    /** Selects the row's entry saved under its key, in a state that keeps one entry per row. */
    private void restoreSetting(Combo combo, String key) {
        // Absent or non-Integer values leave the combo's current selection as it is.
        if (CopyOperation.getCurrent().get(key) instanceof Integer) {
            combo.select((Integer) CopyOperation.getCurrent().get(key));
        }
    }

    /** Applies the restored row selections to the collation document. */
    private void restoreSelections() {
        // SWT builds an Event when none is passed, so every selection listener on each combo runs
        // as if its current entry had just been picked.
        this.optionRows.forEach((Consumer<ComboSetting>) setting -> setting.combo.notifyListeners(SWT.Selection, null));
    }

    final void markUserChanged() {
        this.userChanged = true;
    }

    void restoreState(CollationState state) {
        Map map = (Map)state.get("collationParams");
        if (map != null) {
            this.optionRows.stream().forEach((Consumer<ComboSetting>) setting -> {
                // A key missing from the map falls back to index 0; for example, {strength=2}
                // selects entry 2 in the strength row and entry 0 in the other eight rows.
                setting.combo.select(map.get(setting.settingKey) != null ? (Integer)map.get(setting.settingKey) : 0);
                // select() alone fires no listeners, so a selection event is sent to
                // run the row's own selection handling.
                setting.combo.notifyListeners(SWT.Selection, null);
            });
        }

    }

    /**
     * Does nothing when the composite was built without a focus callback, as the two-argument
     * public constructor does.
     */
    final void runOverallFocusCallback() {
        if (this.overallFocusCallback != null) {
            this.overallFocusCallback.run();
        }

    }

    /**
     * Builds the three-entry map for the yes/no rows; LinkedHashMap keeps the insertion order
     * "(not set)", "false", "true", and each call returns a fresh map.
     */
    private Map newBooleanOptions() {
        Map map = new LinkedHashMap();
        map.put("(not set)", "");
        map.put("false", false);
        map.put("true", true);
        return map;
    }

    /**
     * Returns empty while custom collation is off. Otherwise it copies the document through JSON,
     * so the caller's copy is detached from collationDocument, and compares that copy with its own
     * sanitized form. If sanitizing would drop or change any entry, such as a strength that
     * StrengthOptions.hasStrength rejects, the mismatch is logged and empty is returned.
     */
    public Optional getCollationDocument() {
        if (this.useCustomCollation) {
            Document document = Document.parse(this.collationDocument.toJson());
            if (!document.equals(Document.parse(this.sanitizeCollation(document).toJson()))) {
                Logger.error("Integrity test for collation document serialization failed.");
                return Optional.empty();
            } else {
                return Optional.of(document);
            }
        } else {
            return Optional.empty();
        }
    }

    private void runRefreshCallbacks() {
        this.refreshCallbacks.forEach((Consumer<Runnable>) Runnable::run);
    }

    final void notifyChangeListeners() {
        // The document is built once, and the same Optional goes to every listener.
        Optional optional = this.getCollationDocument();
        this.changeListeners.forEach((Consumer<Consumer>) consumer -> consumer.accept(optional));
    }

    public boolean isUserChanged() {
        return this.userChanged;
    }

    public void addChangeListener(Consumer consumer) {
        this.changeListeners.add(consumer);
    }

    /**
     * Clearing first means keys from an earlier collation never survive; null switches custom
     * collation off and leaves the document empty.
     */
    public void setCollation(Document collation) {
        this.collationDocument.clear();
        if (collation != null) {
            this.useCustomCollation = true;
            // Only the cleaned copy is stored, so unknown keys and rejected values in the argument
            // are dropped.
            this.collationDocument.putAll(this.sanitizeCollation(collation));
        } else {
            this.useCustomCollation = false;
        }

        // Order matters: relayout, then the refresh callbacks sync the checkbox and rows, then
        // listeners receive the new document.
        this.refreshLayout();
        this.runRefreshCallbacks();
        this.notifyChangeListeners();
    }

    /**
     * Removes any run of single or double quotes from both ends, so 'fr' becomes fr;
     * StringUtils.strip returns null for null.
     */
    public static String stripQuotes(String s) {
        return StringUtils.strip(s, "'\"");
    }

    /**
     * Builds a new document that holds only the nine known keys; absent keys stay absent. String
     * values are unquoted and kept only when the matching option class accepts them, and strength
     * only when StrengthOptions.hasStrength accepts it. The four boolean flags are copied as they
     * are. Document's typed getters cast, so a value of another type, such as strength given as a
     * string, throws ClassCastException.
     */
    private Document sanitizeCollation(Document collation) {
        Document sanitized = new Document();
        Optional.ofNullable(collation.getString("locale")).ifPresent(value -> {
            String clean = stripQuotes(value);
            if (CollationUtils.LOCALES.containsValue(clean)) {
                sanitized.put("locale", clean);
            }

        });
        Optional.ofNullable(collation.getInteger("strength")).ifPresent(integer -> {
            if (StrengthOptions.hasStrength(integer)) {
                sanitized.put("strength", integer);
            }

        });
        Optional.ofNullable(collation.getString("caseFirst")).ifPresent(value -> {
            String clean = stripQuotes(value);
            if (CaseFirstOptions.hasCaseFirst(clean)) {
                sanitized.put("caseFirst", clean);
            }

        });
        Optional.ofNullable(collation.getBoolean("caseLevel")).ifPresent(flag -> sanitized.put("caseLevel", flag));
        Optional.ofNullable(collation.getBoolean("numericOrdering")).ifPresent(flag -> sanitized.put("numericOrdering", flag));
        Optional.ofNullable(collation.getString("alternate")).ifPresent(value -> {
            String clean = stripQuotes(value);
            if (AlternateOptions.hasAlternate(clean)) {
                sanitized.put("alternate", clean);
            }

        });
        Optional.ofNullable(collation.getString("maxVariable")).ifPresent(value -> {
            String clean = stripQuotes(value);
            if (MaxVariableOptions.hasMaxVariable(clean)) {
                sanitized.put("maxVariable", clean);
            }

        });
        Optional.ofNullable(collation.getBoolean("backwards")).ifPresent(flag -> sanitized.put("backwards", flag));
        Optional.ofNullable(collation.getBoolean("normalization")).ifPresent(flag -> sanitized.put("normalization", flag));
        return sanitized;
    }

    /**
     * Returns the widest preferred width of the panel's labels in slot 0 and of its combos in slot
     * 1, measured with SWT.DEFAULT hints. Other child types are skipped, and an empty panel gives
     * {0, 0}. The pair can be passed to setLabelAndComboWidths.
     */
    public int[] getLabelAndComboWidths() {
        int[] widths = new int[]{0, 0};
        Control[] children = this.customOptionsPanel.getChildren();
        int count = children.length;

        for(int i = 0; i < count; ++i) {
            Control child = children[i];
            if (child instanceof Label) {
                widths[0] = Math.max(widths[0], child.computeSize(-1, -1).x);
            } else if (child instanceof Combo) {
                widths[1] = Math.max(widths[1], child.computeSize(-1, -1).x);
            }
        }

        return widths;
    }

    /**
     * Needs an array of at least two widths. It replaces each child's layout data, so the new
     * widths show only after a layout pass such as refreshLayout; combos also grab spare
     * horizontal space.
     */
    public void setLabelAndComboWidths(int[] widths) {
        Control[] children = this.customOptionsPanel.getChildren();
        int count = children.length;

        for(int i = 0; i < count; ++i) {
            Control child = children[i];
            if (child instanceof Label) {
                child.setLayoutData(LayoutDataBuilder.create().hint(widths[0], -1).build());
            } else if (child instanceof Combo) {
                child.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(widths[1], -1).build());
            }
        }

    }

    /**
     * Matches the combo half of setLabelAndComboWidths; labels keep their layout data.
     */
    public void setComboWidth(int width) {
        Control[] children = this.customOptionsPanel.getChildren();
        int count = children.length;

        for(int i = 0; i < count; ++i) {
            Control child = children[i];
            if (child instanceof Combo) {
                child.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(width, -1).build());
            }
        }

    }

    /**
     * Leaves useCustomCollation untouched, so a later refresh callback or updateEnabledState
     * re-enables the rows while the flag is on, though not the checkbox.
     */
    public void disableAll() {
        this.useCustomCheckbox.setEnabled(false);
        Iterator rows = this.optionRows.iterator();

        while(rows.hasNext()) {
            ComboSetting setting = (ComboSetting)rows.next();
            setting.setEnabled(false);
        }

    }

    /**
     * Enables or disables the checkbox and every row alike, whatever useCustomCollation holds.
     */
    public void setAllEnabled(boolean enabled) {
        this.useCustomCheckbox.setEnabled(enabled);
        Iterator rows = this.optionRows.iterator();

        while(rows.hasNext()) {
            ComboSetting setting = (ComboSetting)rows.next();
            setting.setEnabled(enabled);
        }

    }

    public static String getSubordinateStateKey() {
        return "collationOptionsComposite";
    }

    /**
     * Maps each row's setting key to its selected index; restoreState reads the same map back by
     * those keys.
     */
    public Map collectParams() {
        HashMap params = new HashMap();
        this.optionRows.stream().forEach((Consumer<ComboSetting>) setting -> params.put(setting.settingKey, setting.getSelectionIndex()));
        return params;
    }

    /**
     * Stores the flag under useCustomCollation and the index map under collationParams, the two
     * keys the state constructor reads.
     */
    public final CollationState saveState() {
        CollationState state = new CollationState();
        state.put("useCustomCollation", this.useCustomCollation);
        state.put("collationParams", this.collectParams());
        return state;
    }

    @Override
    public PropertyBag getState() {
        return this.saveState();
    }
}
