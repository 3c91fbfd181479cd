/*
 * Switches a masking unit to in-place masking by making its source collection the target, and
 * makes that switch undoable. execute, undo and redo each check the data masking feature first and
 * then run their work through the parent's runInUi, so the parent must also be a UiThreadRunner, a
 * MaskingPageAccess and, for undo and redo, a MaskingTabHolder. executeInPlace refuses views and
 * asks for confirmation before it changes anything. It then pushes an (old, new) pair of
 * InPlaceState into this instance's own UndoStack. undoInPlace applies the first state of a polled
 * pair and redoInPlace the second, and each step adds a message to the session undo log.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.ColumnPath;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingPageAccess;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingTabHolder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.NamespaceEndpoint;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiThreadRunner;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoEntryFactory;
import t3.utils.undo.UndoStack;
import app.schedule.ColumnScanner;
import t3.utils.AppInfo;
import t3.utils.Feature;
import app.utils.connman.Connection3;
import app.utils.connman.ViewInfo;
import t3.utils.gui.dialogs.MessageDialogs;

/** Handles the application of in-place data masking to a masking unit. */
public class MaskInPlaceCommand implements UndoableCommand {
  private final Composite parent;
  /**
   * Set from UUID.randomUUID() when the class is initialised, so the value differs on every run of
   * the program.
   */
  public static final UUID TYPE_ID = UUID.randomUUID();
  /**
   * Holds Pair<InPlaceState, InPlaceState> entries, with the state before the switch first and the
   * state after it second.
   */
  private final UndoStack history = new UndoStack();

  public static MaskInPlaceCommand create(Composite parent) {
    return new MaskInPlaceCommand(parent);
  }

  private MaskInPlaceCommand(Composite parent) {
    this.parent = parent;
  }

  @Override
  public boolean execute() {
    if (!AppInfo.checkFeature(parent.getShell(), Feature.DATA_MASKING)) {
      return false;
    }
    // The flag is read as soon as runInUi returns, so it reflects executeInPlace only if that call
    // runs the task before returning; otherwise true is reported.
    final AtomicBoolean result = new AtomicBoolean(true);
    ((UiThreadRunner) parent).runInUi(() -> result.set(executeInPlace()));
    return result.get();
  }

  @Override
  public void undo() {
    if (!AppInfo.checkFeature(parent.getShell(), Feature.DATA_MASKING)) {
      return;
    }
    ((UiThreadRunner) parent).runInUi(this::undoInPlace);
  }

  @Override
  public void redo() {
    if (!AppInfo.checkFeature(parent.getShell(), Feature.DATA_MASKING)) {
      return;
    }
    ((UiThreadRunner) parent).runInUi(this::redoInPlace);
  }

  private boolean executeInPlace() {
    Connection3 connection = ((MaskingPageAccess) parent).getUnit().getJob().getMapping().getSourceConnection();
    DataMaskingUnit unit = ((MaskingPageAccess) parent).getUnit();
    List<ViewInfo> tables = connection.getViews(unit.getSource().getDatabase());
    Shell shell = parent.getShell();
    // A null view list skips this check; otherwise the unit is rejected when its source collection
    // name equals any view name in the source database, e.g. a source named "v1" with a view "v1"
    // shows the error and returns false.
    if (tables != null && tables.stream().map(t -> t.name).anyMatch(name -> name.equals(unit.getSource().getCollection()))) {
      MessageDialogs.showError(shell, "Data Masking", "Masking in-place a view is not possible.");
      return false;
    }
    // If the user declines here, nothing has been changed yet and no history entry is pushed.
    if (!ColumnScanner.confirmInPlace(shell)) {
      return false;
    }
    // Make the source collection the target and switch the mapping to in-place masking
    InPlaceState oldState = new InPlaceState();
    // The old state must be captured before setTarget below; it records the target's own
    // connection id, whereas the new state uses the job's source connection id.
    oldState.collection = ColumnPath.create(unit.getTarget().getConnectionId(), unit.getTarget().getDatabase(), unit.getTarget().getCollection());
    // Snapshot of the mapping taken before enableInPlace runs on the live mapping.
    oldState.holder = unit.getMapping().copy();
    unit.setTarget(new NamespaceEndpoint(unit.getSource().getDatabase(), unit.getSource().getCollection(), unit.getSource().getConnectionId()));
    unit.getMapping().enableInPlace();
    InPlaceState newState = new InPlaceState();
    newState.collection = ColumnPath.create(unit.getJob().getSourceConnectionId(), unit.getTarget().getDatabase(), unit.getTarget().getCollection());
    // Stores the live mapping object itself rather than a copy; redoInPlace applies a copy of
    // whatever this object holds when redo runs.
    newState.holder = unit.getMapping();
    // Pushed only after both mutations succeed.
    this.history.push(Pair.create(oldState, newState));
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.message("Mask collection in-place"));
    return true;
  }

  private void redoInPlace() {
    // Empty when there is nothing to redo, in which case neither the unit nor the log is touched.
    Optional changePairOptional = this.history.pollRedo();
    if (changePairOptional.isEmpty()) {
      return;
    }
    Pair changePair = (Pair) changePairOptional.get();
    InPlaceState newState = (InPlaceState) changePair.getSecond();
    DataMaskingUnit unit = ((MaskingPageAccess) this.parent).getUnit();
    // ColumnPath's schema and table names map to the endpoint's database and collection, in that
    // argument order.
    unit.setTarget(new NamespaceEndpoint(newState.collection.getSchemaName(), newState.collection.getTableName(), newState.collection.getConnectionUuid()));
    // The unit receives a copy so the stored state stays available for later undo and redo.
    unit.setMapping(newState.holder.copy());
    ((MaskingTabHolder) this.parent).getMaskingViewer().setSourceCollection(unit.getMapping());
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.message("Redo: Mask collection in-place"));
  }

  private void undoInPlace() {
    Optional changePairOptional = this.history.pollUndo();
    if (changePairOptional.isEmpty()) {
      return;
    }
    Pair changePair = (Pair) changePairOptional.get();
    // Undo applies the first element of the pair, which is the state from before the in-place
    // switch.
    InPlaceState oldState = (InPlaceState) changePair.getFirst();
    DataMaskingUnit unit = ((MaskingPageAccess) this.parent).getUnit();
    unit.setTarget(new NamespaceEndpoint(oldState.collection.getSchemaName(), oldState.collection.getTableName(), oldState.collection.getConnectionUuid()));
    unit.setMapping(oldState.holder.copy());
    ((MaskingTabHolder) this.parent).getMaskingViewer().setSourceCollection(unit.getMapping());
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.message("Undo: Mask collection in-place"));
  }
}
