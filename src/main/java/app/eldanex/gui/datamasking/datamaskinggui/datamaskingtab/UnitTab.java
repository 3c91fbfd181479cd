/*
 * Shows one masking unit: source and target labels, a toolbar, the field tree panel and a history
 * list. Toolbar buttons, double clicks in the tree and drops on the endpoint labels all go through
 * runAction. runAction looks up one of six commands by action id and pushes it onto the undo stack
 * when execute returns true. Undo and redo take commands back from that stack through pollUndo and
 * pollRedo. After each action, and whenever the unit reports a change, refresh rebuilds the
 * labels, tree, history and button states from the unit.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.ActionIds;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.AddChildAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.AddSiblingAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.MaskInPlaceCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.MaskTypesCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.SourceChangeAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.TargetCollectionCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.UndoableCommand;
import t3.utils.DropTargetHandler;
import t3.utils.TableListener;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.undo.UndoStack;

/**
 * The page of one masking unit: its source and target, the field tree with the masking of each
 * field, and the edit history. Every edit is an undoable command; undo and redo walk the edits of
 * all commands in order.
 */
public class UnitTab extends Composite
        implements MaskingPageAccess, MaskingTabHolder, UiThreadRunner, SelectionProvider, TableListener, ActionHandler {
    private final DataMaskingUnit unit;
    /**
     * The commands are built while fields are initialised, before the constructor body runs, so
     * every widget field is still null when each create receives this. Map.of makes the table
     * immutable and throws if two ids are equal. runAction needs one of these six ids. The same
     * command object is pushed each time it succeeds.
     */
    private final Map<UUID, UndoableCommand> commands = Map.of(
            ActionIds.ADD_CHILD, AddChildAction.create(this), ActionIds.ADD_SIBLING, AddSiblingAction.create(this),
            ActionIds.MASK_TYPES, MaskTypesCommand.create(this), ActionIds.MASK_IN_PLACE, MaskInPlaceCommand.create(this),
            ActionIds.CHANGE_SOURCE, SourceChangeAction.create(this), ActionIds.CHANGE_TARGET, TargetCollectionCommand.create(this));
    private final UndoStack history = new UndoStack();
    private final Label sourceLabel;
    private final Label targetLabel;
    private final MaskingTreePanel viewer;
    private final org.eclipse.swt.widgets.List historyList;
    private final ToolItem undoItem;
    private final ToolItem redoItem;
    /**
     * Empty except while a drop's action runs; getSelectedItems hands it to the commands as the
     * items to take as source or target.
     */
    private List droppedItems = new ArrayList();

    public UnitTab(Composite parent, DataMaskingUnit unit, DataMaskingTab owner) {
        super(parent, SWT.NONE);
        this.unit = unit;
        setLayout(LayoutBuilder.create().margins(8, 8).build());
        Composite header = new Composite(this, SWT.NONE);
        header.setLayout(LayoutBuilder.create().columns(4).equalWidth(false).build());
        header.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        sourceLabel = endpointRow(header, "Source:", "Change source", ActionIds.CHANGE_SOURCE);
        targetLabel = endpointRow(header, "Target:", "Change target", ActionIds.CHANGE_TARGET);
        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        item(toolBar, "Mask in place", () -> runAction(ActionIds.MASK_IN_PLACE));
        item(toolBar, "Add child field", () -> runAction(ActionIds.ADD_CHILD));
        item(toolBar, "Add sibling field", () -> runAction(ActionIds.ADD_SIBLING));
        item(toolBar, "Edit masking", () -> runAction(ActionIds.MASK_TYPES));
        undoItem = item(toolBar, "Undo", this::undo);
        redoItem = item(toolBar, "Redo", this::redo);
        viewer = new MaskingTreePanel(this);
        viewer.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        viewer.getTreeViewer().addDoubleClickListener(e -> runAction(ActionIds.MASK_TYPES));
        new Label(this, SWT.NONE).setText("History");
        historyList = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.V_SCROLL);
        historyList.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(-1, 80).build());
        // Listening starts only after every widget exists, because onChange leads to refresh,
        // which reads all the widget fields. The dispose listener detaches the tab, so later
        // changes to the unit no longer reach a disposed tab.
        unit.addListener(this);
        addDisposeListener(e -> unit.removeListener(this));
        refresh();
    }

    /**
     * Fills one row of the four-column header with a title, the value label, a one-button toolbar
     * that runs actionId, and a drop hint.
     */
    private Label endpointRow(Composite parent, String title, String action, UUID actionId) {
        new Label(parent, SWT.NONE).setText(title);
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        ToolItem change = item(new ToolBar(parent, SWT.FLAT), action, () -> runAction(actionId));
        new Label(parent, SWT.NONE).setText("or drop a collection here");
        // Dropped text reaches the consumer as a list of nodes. The list is stored in droppedItems
        // only while runAction runs, and the finally block empties it even if the action throws,
        // so a later toolbar click sees no selection.
        DropTarget target = new DropTarget(label, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[] {TextTransfer.getInstance()});
        target.addDropListener(new DropTargetHandler(label, (Consumer<List>) nodes -> {
            droppedItems = nodes;
            try {
                runAction(actionId);
            } finally {
                droppedItems = new ArrayList();
            }
        }));
        change.setToolTipText(action);
        return label;
    }

    private static ToolItem item(ToolBar toolBar, String text, Runnable action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    @Override
    public void runAction(UUID actionId) {
        UndoableCommand command = commands.get(actionId);
        // When execute returns false the command stays off the history and undo never reaches it;
        // refresh runs in both cases.
        if (command.execute()) {
            history.push(command);
        }
        refresh();
    }

    private void undo() {
        // An empty history gives an empty Optional, so nothing is undone, but the view still
        // refreshes.
        history.pollUndo().ifPresent(c -> ((UndoableCommand) c).undo());
        refresh();
    }

    private void redo() {
        history.pollRedo().ifPresent(c -> ((UndoableCommand) c).redo());
        refresh();
    }

    private void refresh() {
        // Stops calls that arrive after disposal from setting text on disposed widgets.
        if (isDisposed()) {
            return;
        }
        sourceLabel.setText(unit.getSource().toDisplayString());
        targetLabel.setText(unit.getTarget().toDisplayString() + (unit.isLinked() ? "  (masked in place)" : ""));
        // New input is set when the tree has none, has no root, or shows a mapping other than the
        // unit's current one. The check uses identity, so a copied mapping with equal content
        // still counts as new. Otherwise the existing input is only refreshed.
        if (viewer.getTreeViewer().getInput() == null || viewer.getRootField() == null
                || viewer.getRootField().getMap() != unit.getMapping()) {
            viewer.setSourceCollection(unit.getMapping());
        } else {
            viewer.getTreeViewer().refresh();
        }
        // The list shows the session's undo log, a record separate from the history stack that
        // enables the undo and redo buttons.
        historyList.setItems(unit.getSession().getUndoLog().toArray(new String[0]));
        undoItem.setEnabled(history.canUndo());
        redoItem.setEnabled(history.canRedo());
        // Re-lays out all descendants so that label text of a new length fits.
        layout(true, true);
    }

    @Override
    public void onChange(Object source) {
        WidgetUtils.runIfAlive(this, this::refresh);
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
        WidgetUtils.syncExec(work);
    }

    /** The connection-tree items dropped on the source or target, while their action runs. */
    @Override
    public List getSelectedItems() {
        return droppedItems;
    }
}
