/*
 * Edits the masking rules of one or more fields as working copies. The constructor collects one
 * copy per BSON type, and RuleTable shows them. Selecting a row makes refresh save the options
 * panel into the previously shown rule, then rebuild the method combo and the options panel for
 * the new one. Events from the panels, the example and the combo go through one
 * MaskingDialogHandler. okPressed saves the last edits. In the add modes it also checks the name,
 * splits the paths and writes the rules to the first field.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.MenuBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingField;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SqlSelectionListener;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.ui.FormControls;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.model.MongoTypes;
import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * Edits the masking rules (one per BSON type) of one or more fields, with the options of the chosen
 * method and an example. In the add modes it also asks for the new field's name and paths.
 */
public class FieldEditDialog extends BaseDialog {
    /**
     * Must hold at least one field; the first one supplies the name, the paths and the example
     * value.
     */
    private final List<MaskingField> nodes;
    private final EditMode mode;
    /**
     * Also the table's input; each add or remove refreshes the viewer so the rows follow this
     * list.
     */
    final List<MaskingRule> rules = new ArrayList<>();
    final RuleTable ruleTable = new RuleTable();
    final MaskingDialogHandler events = new MaskingDialogHandler(this);
    Combo typeCombo;
    private Composite optionsHost;
    private BaseOptionsPanel optionsPanel;
    /**
     * The rule whose options are on screen now. It must still be the previous selection when
     * refresh calls updateMaskingRule, or the edits would be saved into the wrong rule.
     */
    private MaskingRule shownRule;
    private Text nameText;
    private Text pathsText;
    private Button unmaskedButton;
    private String fieldName;
    private List<String> paths;
    private boolean unmasked;

    /** Rules start as copies: of each type, the first field's rule for it. */
    public FieldEditDialog(Shell shell, List nodes, EditMode mode) {
        super(shell);
        this.nodes = nodes;
        this.mode = mode;
        // Example: field A has String and Int rules, field B has String and Date rules. The copies
        // are A's String, A's Int and B's Date.
        for (MaskingField node : this.nodes) {
            node.getRules().stream().filter(r -> rules.stream().noneMatch(x -> x.getMongoType() == r.getMongoType()))
                    .forEach(r -> rules.add(r.copy()));
        }
        if (rules.isEmpty()) {
            // With no rules at all, one FIELD rule is added, so the table always has a row to
            // select.
            rules.add(new MaskingRule(SqlIdentifierKind.FIELD));
        }
        setDialogTitle(mode == EditMode.EDIT ? "Field Masking" : "Add Field");
        setInitialSize(640, 620);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().margins(10, 10).build());
        MaskingField first = nodes.get(0);
        if (mode == EditMode.EDIT) {
            new Label(area, SWT.WRAP).setText("Fields: " + nodes.stream().map(MaskingField::getName).collect(Collectors.joining(", ")));
        } else {
            FormControls.addLabeledControl(area, "Field name:", c -> nameText = new Text(c, SWT.BORDER));
            FormControls.addLabeledControl(area, "Paths (comma separated):", c -> pathsText = new Text(c, SWT.BORDER));
            // The add modes start from the first field's name and paths.
            nameText.setText(first.getName());
            pathsText.setText(String.join(", ", first.getPaths()));
            nameText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            pathsText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            if (mode == EditMode.ADD_CHILD) {
                // Only ADD_CHILD offers this option; otherwise the button stays null, which
                // okPressed checks for.
                unmaskedButton = new Button(area, SWT.CHECK);
                unmaskedButton.setText("Keep the field unmasked");
            }
        }
        ToolBar toolBar = new ToolBar(area, SWT.FLAT);
        ToolItem addType = new ToolItem(toolBar, SWT.PUSH);
        addType.setText("Add type");
        addType.addSelectionListener(new OtherTypesMenuAdapter(this, new Menu(getShell(), SWT.POP_UP)));
        ToolItem removeType = new ToolItem(toolBar, SWT.PUSH);
        removeType.setText("Remove type");
        removeType.addListener(SWT.Selection, e -> removeSelectedRule());
        ruleTable.create(area);
        FormControls.addLabeledControl(area, "Masking method:", c -> typeCombo = new Combo(c, SWT.READ_ONLY));
        typeCombo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        typeCombo.addSelectionListener(new ApplyTypeAdapter(this));
        optionsHost = new Composite(area, SWT.BORDER);
        optionsHost.setLayout(new FillLayout());
        optionsHost.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        Text[] example = new Text[2];
        FormControls.addLabeledControl(area, "Example value:", c -> example[0] = new Text(c, SWT.BORDER));
        FormControls.addLabeledControl(area, "Masked value:", c -> example[1] = new Text(c, SWT.BORDER | SWT.READ_ONLY));
        Arrays.stream(example).forEach(t -> t.setLayoutData(LayoutDataBuilder.create().grab(true, false).build()));
        events.setExampleRunner(new SqlSelectionListener(example[0], example[1]));
        example[0].addModifyListener(e -> events.handleEvent(UpdateEventType.EXAMPLE_UPDATE, null));
        ruleTable.getViewer().getTable().addSelectionListener(new RefreshAdapter(this));
        // Setting the selection in code sends no SWT Selection event, so RefreshAdapter does not
        // run; the explicit refresh below shows the first rule.
        ruleTable.getViewer().setSelection(new StructuredSelection(rules.get(0)));
        refresh();
        return area;
    }

    /** Shows the rule selected in the table: its methods, options and example. */
    @Override
    protected void refresh() {
        // Returns until createDialogArea has built the widgets.
        if (typeCombo == null) {
            return;
        }
        // Saves before switching; in the other order the options of the previous rule would be
        // lost.
        updateMaskingRule();
        shownRule = getMaskingRule();
        typeCombo.removeAll();
        if (shownRule != null) {
            // Only the methods that apply to the rule's BSON type are offered; setText then
            // selects the current one by its description.
            Arrays.stream(MaskingType.values()).filter(t -> t.appliesTo(shownRule.getMongoType()))
                    .forEach(t -> typeCombo.add(t.getDescription()));
            typeCombo.setText(shownRule.getMaskingType().getDescription());
        }
        updateFieldsForType();
        if (shownRule != null) {
            events.handleEvent(UpdateEventType.TYPE_CHANGE, null);
            events.handleEvent(UpdateEventType.METHOD_UPDATE, null);
        }
    }

    /** Replaces the options panel with the one of the shown rule's method. */
    void updateFieldsForType() {
        // The old panel is always disposed, even for the same method, and the new one loads from
        // the rule. Any values still in the old panel must therefore be saved first, as refresh
        // does.
        if (optionsPanel != null) {
            optionsPanel.dispose();
            optionsPanel = null;
        }
        if (shownRule != null) {
            optionsPanel = createOptionsPanel(shownRule.getMaskingType());
            optionsPanel.load(shownRule);
            optionsPanel.setupControls();
        }
        optionsHost.layout(true, true);
    }

    /**
     * A method without its own editor falls back to ActionDescriptionPanel, which receives the
     * type.
     */
    private BaseOptionsPanel createOptionsPanel(MaskingType type) {
        switch (type) {
            case MASK_ENTIRE_STRING_BY_FIXED_VALUE: return new FixedStringEditor(optionsHost, events);
            case MASK_WITH_RANDOM_STRING: return new RandomStringEditor(optionsHost, events);
            case MASK_STRING_BY_REGEX: return new RegexEditor(optionsHost, events);
            case SHOW_ONLY_FIRST_CHARACTERS: return new ShowFirstCharsEditor(optionsHost, events);
            case SHOW_ONLY_LAST_CHARACTERS: return new ShowLastCharsEditor(optionsHost, events);
            case ADD_PERCENTAGE_TO_NUMBER: return new AddPercentagePanel(optionsHost, events);
            case SUBTRACT_PERCENTAGE_FROM_NUMBER: return new SubtractNumericEditor(optionsHost, events);
            case SUBSTITUTE_ENTIRE_NUMERIC_VALUE: return new FixedNumberEditor(optionsHost, events);
            case NEGATE_BOOLEAN_VALUE: return new RandomnessEditor(optionsHost, events);
            case SUBSTITUTE_ENTIRE_BOOLEAN_VALUE: return new SubstituteBooleanEditor(optionsHost, events);
            case FIXED_DATE: return new FixedDateEditor(optionsHost, events);
            case RANDOM_DATE: return new RandomDateEditor(optionsHost, events);
            default: return new ActionDescriptionPanel(optionsHost, type, events);
        }
    }

    /** Keeps the options on screen in the rule they belong to. */
    void updateMaskingRule() {
        if (shownRule != null && WidgetUtils.isAlive(optionsPanel)) {
            optionsPanel.save(shownRule);
        }
    }

    MaskingRule getMaskingRule() {
        return ruleTable.getSelectedRule();
    }

    /** The field whose sampled value serves as example. */
    MaskingField getField() {
        return nodes.get(0);
    }

    /** A menu item that adds a rule for the kind, disabled when the kinds have one already. */
    void addTypeItems(MenuBuilder builder, Set kinds, SqlIdentifierKind kind) {
        // The item is disabled when that kind already has a rule, so the list keeps at most one
        // rule per type. The new rule is selected and shown at once.
        builder.addItem(MongoTypes.toFieldType(kind).getDescription(), !kinds.contains(kind), () -> {
            MaskingRule rule = new MaskingRule(kind);
            rules.add(rule);
            ruleTable.getViewer().refresh();
            ruleTable.getViewer().setSelection(new StructuredSelection(rule));
            refresh();
        });
    }

    private void removeSelectedRule() {
        MaskingRule rule = getMaskingRule();
        // The last rule cannot be removed. shownRule is cleared first so that refresh does not
        // save the panel into the rule being removed.
        if (rule != null && rules.size() > 1) {
            shownRule = null;
            rules.remove(rule);
            ruleTable.getViewer().refresh();
            ruleTable.getViewer().setSelection(new StructuredSelection(rules.get(0)));
            refresh();
        }
    }

    /**
     * Returns the live working list, not a copy.
     */
    public List getSelectedRules() {
        return rules;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List getPaths() {
        return paths;
    }

    public boolean isUnmasked() {
        return unmasked;
    }

    @Override
    protected void okPressed() {
        // Saves first, so the options on screen when OK is pressed end up in their rule.
        updateMaskingRule();
        if (mode != EditMode.EDIT) {
            fieldName = nameText.getText().trim();
            // An empty or dotted name is rejected, and returning before super.okPressed keeps the
            // dialog open.
            if (fieldName.isEmpty() || fieldName.contains(".")) {
                MessageDialogs.showError(getShell(), "Invalid Field Name", "Enter a field name without dots.");
                return;
            }
            // Example: " a.b , , c " gives ["a.b", "c"]; an empty entry gives an empty list.
            paths = Arrays.stream(pathsText.getText().split(",")).map(String::trim).filter(p -> !p.isEmpty()).collect(Collectors.toList());
            unmasked = unmaskedButton != null && unmaskedButton.getSelection();
            // In the add modes the first field's rules are replaced by the copies, in table order.
            // In EDIT mode nothing is written back here, and the caller reads getSelectedRules.
            nodes.get(0).setRules(new LinkedHashSet<>(rules));
        }
        super.okPressed();
    }

    /** The table of the rules: a row per BSON type with its masking method. */
    final class RuleTable {
        private TableViewer viewer;

        void create(Composite parent) {
            // Single selection, so the first selected element is the only one.
            viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
            viewer.getTable().setHeaderVisible(true);
            viewer.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(-1, 110).build());
            column("Type", r -> MongoTypes.toFieldType(r.getMongoType()).getDescription());
            column("Masking method", r -> r.getMaskingType().getDescription());
            viewer.setContentProvider(ArrayContentProvider.getInstance());
            viewer.setInput(rules);
        }

        private void column(String title, java.util.function.Function<MaskingRule, String> text) {
            TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
            column.getColumn().setText(title);
            column.getColumn().setWidth(220);
            column.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return text.apply((MaskingRule) element);
                }
            });
        }

        MaskingRule getSelectedRule() {
            // Null when no row is selected; refresh and removeSelectedRule check for that.
            return (MaskingRule) viewer.getStructuredSelection().getFirstElement();
        }

        TableViewer getViewer() {
            return viewer;
        }
    }
}
