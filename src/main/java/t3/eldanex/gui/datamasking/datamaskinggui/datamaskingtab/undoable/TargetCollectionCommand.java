/*
 * Changes the collection a masking unit writes to. The new target comes either from a single
 * collection node selected in the parent's tree or, when nothing is selected, from a target
 * selection dialog. Both paths stop when the job has no target connection and run a conflict check
 * against the source path before applyTarget sets the endpoint. applyTarget turns in-place masking
 * on or off according to whether the unit is linked. Each change pushes an (old, new) pair of
 * TargetCollectionState into this instance's UndoStack, and undo and redo replay the stored path
 * and then replace the mapping with a copy of the stored one.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.ColumnPath;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.SelectionMode;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.SourceSelectionDialog;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingPageAccess;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingTabHolder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.NamespaceEndpoint;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SelectionProvider;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiThreadRunner;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoEntryFactory;
import t3.utils.undo.UndoStack;
import app.schedule.ColumnScanner;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DataSourceNode;

/** Handles a change to the target collection of a masking unit. */
public class TargetCollectionCommand implements UndoableCommand {
  /**
   * Generated randomly when the class is initialised, so it changes between runs.
   */
  public static final UUID TYPE_ID = UUID.randomUUID();
  private final Composite parent;
  private final UndoStack history = new UndoStack();

  public static  TargetCollectionCommand create(Composite parent) {
    return new TargetCollectionCommand(parent);
  }
  private TargetCollectionCommand(Composite parent) {
    this.parent = parent;
  }

  @Override
  public boolean execute() {
    if (!AppInfo.checkFeature(parent.getShell(), Feature.DATA_MASKING)) {
      return false;
    }
    // Read right after runInUi returns, so it holds executeChange's result only if the task has
    // run by then; otherwise true is reported.
    AtomicBoolean result = new AtomicBoolean(true);
    ((UiThreadRunner) parent).runInUi(() -> result.set(executeChange()));
    return result.get();
  }

  private boolean executeChange() {
    List targets = ((SelectionProvider) parent).getSelectedItems();
    // With no selection in the parent, the target is picked through a dialog instead of the tree.
    if (targets.isEmpty()) {
      DataMaskingUnit maskingUnit = ((MaskingPageAccess) parent).getUnit();
      UUID targetId = maskingUnit.getJob().getTargetConnectionId();
      if (targetId == null) {
        MessageDialogs.showError(parent.getShell(), "No Target Connection Set", "The Data Masking unit is missing a valid target connection. Please select a target connection on the Overview tab.");
        return false;
      }
      // The dialog starts from the current target, built from the job's target connection and the
      // unit's target database and collection.
      ColumnPath currentPath = ColumnPath.create(targetId, maskingUnit.getTarget().getDatabase(), maskingUnit.getTarget().getCollection());
      SourceSelectionDialog dialog = new SourceSelectionDialog(parent.getShell(), SelectionMode.TARGET, currentPath);
      dialog.setEditable(false);
      // Despite its name, this path describes the source collection and serves as the source side
      // of the conflict check.
      ColumnPath oldPath = ColumnPath.create(maskingUnit.getJob().getSourceConnectionId(), maskingUnit.getSource().getDatabase(), maskingUnit.getSource().getCollection());
      if (dialog.open() != 0) {
        return false;
      }
      TargetCollectionState oldState = new TargetCollectionState();
      oldState.collection = currentPath;
      // Captured before applyTarget changes the in-place setting of the live mapping.
      oldState.holder = maskingUnit.getMapping().copy();
      ColumnPath selection = dialog.getSelectedPath();
      // A true result from warnIfConflicting cancels the change, as on the tree path below; a null
      // selection also ends with false.
      if (!ColumnScanner.warnIfConflicting(parent.getShell(), oldPath, selection) && selection != null) {
        this.applyTarget(selection.getSchemaName(), selection.getTableName(), selection.getConnectionUuid());
        TargetCollectionState newState = new TargetCollectionState();
        newState.collection = selection;
        // Copied after applyTarget, so the stored mapping already carries the in-place setting
        // chosen for the new target.
        newState.holder = maskingUnit.getMapping().copy();
        this.history.push(Pair.create(oldState, newState));
        ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.message("Changed target collection to: " + selection.toPathString()));
        return true;
      }
      return false;
    }
    // Two or more selected items are ignored without a message.
    if (targets.size() != 1) {
      return false;
    }
    Object selectedItem = targets.get(0);
    // Items that are not data source nodes are ignored silently; only data source nodes that are
    // not collections produce an error dialog, so these two checks must stay in this order.
    if (!(selectedItem instanceof DataSourceNode)) {
      return false;
    }
    if (!(selectedItem instanceof CollectionNode)) {
      MessageDialogs.showError(this.parent.getShell(), "Invalid Data Masking Target", "The type of the selected target is not compatible with Data Masking!");
      return false;
    }
    CollectionNode collectionNode = (CollectionNode)selectedItem;
    // A renameable collection node is refused without a message.
    if (collectionNode.isRenameable()) {
      return false;
    }
    DataMaskingUnit data = ((MaskingPageAccess)this.parent).getUnit();
    DataMaskingJob maskingJob = data.getJob();
    ColumnPath source = ColumnPath.create(maskingJob.getSourceConnectionId(), data.getSource().getDatabase(), data.getSource().getCollection());
    ColumnPath target = ColumnPath.create(collectionNode.getConnection().getId(), collectionNode.getDatabaseName(), collectionNode.getName());
    UUID connectionId = maskingJob.getTargetConnectionId();
    if (connectionId == null) {
      MessageDialogs.showError(this.parent.getShell(), "No Target Connection Set", "The Data Masking unit is missing a valid target connection. Please select a target connection on the Overview tab.");
      return false;
    }
    // The node must belong to the job's target connection; e.g. a node from connection B while the
    // job targets connection A shows the error and returns false.
    if (!connectionId.equals(target.getConnectionUuid())) {
      MessageDialogs.showError(this.parent.getShell(), "Invalid Data Masking Target", "[OPERATION NOT SUPPORTED] The selected target collection belongs to a different target connection!");
      return false;
    }
    if (ColumnScanner.warnIfConflicting(this.parent.getShell(), source, target)) {
      return false;
    }
    TargetCollectionState oldState = new TargetCollectionState();
    // The old state takes its connection from the job's target connection, but its database and
    // collection from the unit's current target.
    oldState.collection = ColumnPath.create(connectionId, data.getTarget().getDatabase(), data.getTarget().getCollection());
    oldState.holder = data.getMapping().copy();
    this.applyTarget(target.getSchemaName(), target.getTableName(), target.getConnectionUuid());
    TargetCollectionState newState = new TargetCollectionState();
    newState.collection = target;
    newState.holder = data.getMapping().copy();
    this.history.push(Pair.create(oldState, newState));
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.message("Changed target collection to: " + target.toPathString()));
    return true;
  }

  /**
   * The in-place setting follows whether the unit is linked at the moment of the call: linked
   * units get in-place masking enabled, and all others get it disabled.
   */
  private void applyTarget(String schema, String collection, UUID connectionId) {
    DataMaskingUnit unit = ((MaskingPageAccess) this.parent).getUnit();
    unit.setTarget(new NamespaceEndpoint(schema, collection, connectionId));
    if (unit.isLinked()) {
      unit.getMapping().enableInPlace();
    } else {
      unit.getMapping().disableInPlace();
    }
  }

  /**
   * The undo log message names the path being undone, taken from the second state of the pair.
   */
  private void undoChange() {
    Optional changePairOptional = this.history.pollUndo();
    if (changePairOptional.isEmpty()) {
      return;
    }
    Pair changePair = (Pair)changePairOptional.get();
    TargetCollectionState oldState = (TargetCollectionState)changePair.getFirst();
    ColumnPath path = oldState.collection;
    this.applyTarget(path.getSchemaName(), path.getTableName(), path.getConnectionUuid());
    DataMaskingUnit unit = ((MaskingPageAccess) this.parent).getUnit();
    // setMapping replaces the mapping that applyTarget has just adjusted, so the in-place setting
    // comes from the stored copy.
    unit.setMapping(oldState.holder.copy());
    ((MaskingTabHolder) this.parent).getMaskingViewer().setSourceCollection(unit.getMapping());
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.message("Undo: Changed target collection to: " + ((TargetCollectionState)changePair.getSecond()).collection.toPathString()));
  }

  private void redoChange() {
    Optional changePairOptional = this.history.pollRedo();
    if (changePairOptional.isEmpty()) {
      return;
    }
    Pair changePair = (Pair)changePairOptional.get();
    TargetCollectionState newState = (TargetCollectionState)changePair.getSecond();
    ColumnPath path = newState.collection;
    this.applyTarget(path.getSchemaName(), path.getTableName(), path.getConnectionUuid());
    DataMaskingUnit unit = ((MaskingPageAccess) this.parent).getUnit();
    // The stored copy taken after the change replaces the live mapping; copying again keeps the
    // history entry reusable.
    unit.setMapping(newState.holder.copy());
    ((MaskingTabHolder) this.parent).getMaskingViewer().setSourceCollection(unit.getMapping());
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.message("Redo: Changed target collection to: " + path.toPathString()));
  }

  @Override
  public void undo() {
    if (!AppInfo.checkFeature(this.parent.getShell(), Feature.DATA_MASKING)) {
      return;
    }
    ((UiThreadRunner) this.parent).runInUi(this::undoChange);
  }

  @Override
  public void redo() {
    if (!AppInfo.checkFeature(this.parent.getShell(), Feature.DATA_MASKING)) {
      return;
    }
    ((UiThreadRunner) this.parent).runInUi(this::redoChange);
  }
}
