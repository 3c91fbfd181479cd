/*
 * Builds a toolbar, a masking tree and a read-only log. Toolbar clicks and tree double-clicks both
 * go through one map of commands keyed by action id. initialize has to run before the tree and log
 * show anything, and it also snapshots the mapping that cancel puts back. The editor gives itself
 * to the commands as page access, tab holder and UI runner.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.ActionIds;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.AddChildAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.AddSiblingAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.MaskTypesCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.UndoableCommand;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;

/**
 * Edits the field masking of a unit used by an import or export, with a log of the masked
 * previews. Cancel puts back the mapping the editor started with.
 */
public class MaskingEditor extends Composite implements MaskingPageAccess, MaskingTabHolder, UiThreadRunner {
    private final DataMaskingUnit unit;
    private final MaskingTreePanel viewer;
    private final HighlightableEditor log;
    /**
     * Field initializers run before the constructor body, so these commands are created while
     * viewer is still null. Map.of makes the map unmodifiable.
     */
    private final Map<UUID, UndoableCommand> commands = Map.of(ActionIds.ADD_CHILD, AddChildAction.create(this),
            ActionIds.ADD_SIBLING, AddSiblingAction.create(this), ActionIds.MASK_TYPES, MaskTypesCommand.create(this));
    /**
     * Null until initialize runs, and still null after it if the unit had no mapping.
     */
    private SourceCollectionRef original;

    public MaskingEditor(Composite parent, DataMaskingUnit unit) {
        super(parent, SWT.NONE);
        this.unit = unit;
        setLayout(LayoutBuilder.create().build());
        setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        item(toolBar, "Edit masking", ActionIds.MASK_TYPES);
        item(toolBar, "Add child field", ActionIds.ADD_CHILD);
        item(toolBar, "Add sibling field", ActionIds.ADD_SIBLING);
        viewer = new MaskingTreePanel(this);
        viewer.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        viewer.getTreeViewer().addDoubleClickListener(e -> run(ActionIds.MASK_TYPES));
        new Label(this, SWT.NONE).setText("Masking log");
        log = new HighlightableEditor(this, SWT.BORDER, AnalysisService.JAVA_JSON, 5);
        log.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        log.setEditable(false);
    }

    private void item(ToolBar toolBar, String text, UUID action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> run(action));
    }

    private void run(UUID action) {
        // An id that is not in the map gives null here. The tree is refreshed after each command
        // so that it shows the changed mapping.
        commands.get(action).execute();
        viewer.getTreeViewer().refresh();
    }

    /** Shows the mapping and the log kept so far, and remembers the mapping for cancel. */
    public void initialize() {
        // A copy is kept instead of the mapping handed to the tree, so cancel can restore the
        // state from before editing.
        original = unit.getMapping() == null ? null : unit.getMapping().copy();
        viewer.setSourceCollection(unit.getMapping());
        log.setText(String.join("\n", unit.getSession().getLog()));
    }

    /** The log the masked previews write to while the editor is open. */
    public HighlightableEditor getResult() {
        return log;
    }

    public void cancel() {
        // If the unit had no mapping at initialize, cancel leaves whatever mapping it holds now.
        if (original != null) {
            unit.setMapping(original);
        }
    }

    @Override
    public DataMaskingUnit getUnit() {
        return unit;
    }

    @Override
    public MaskingTreePanel getMaskingViewer() {
        return viewer;
    }

    @Override
    public void runInUi(Runnable work) {
        // syncExec blocks the caller until the work has run on the UI thread.
        WidgetUtils.syncExec(work);
    }
}
