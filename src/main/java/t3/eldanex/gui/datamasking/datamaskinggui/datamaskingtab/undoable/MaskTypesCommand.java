/*
 * Lets the user choose masking rules for the fields selected in the masking viewer, and makes that
 * edit undoable. executeMask takes copies of the selected fields before and after editMaskTypes
 * and pushes the live field list together with both copy lists. undoMask and redoMask write the
 * identifier and rules from the matching copies back onto those same live field objects, pairing
 * them by position. While they do this, events on the fields' SourceCollectionRef are turned off,
 * then turned back on in a finally block. Each step logs the first field's mask types and the
 * names of all affected fields.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.EditMode;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.FieldEditDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.MaskingNodeBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingField;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingPageAccess;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingTabHolder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiThreadRunner;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoEntryFactory;
import t3.utils.undo.UndoStack;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.document.FieldType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.model.MongoTypes;
import t3.utils.sqlexport.model.SqlIdentifier;

public class MaskTypesCommand implements UndoableCommand {
  private final Composite parent;

  /**
   * A new random value is generated each time the class is initialised, so it is not stable across
   * runs.
   */
  public static final UUID TYPE_ID = UUID.randomUUID();
  /**
   * Entries are Pair<List<MaskingField> live fields, Pair<old copies, new copies>>.
   */
  private final UndoStack history = new UndoStack();
  public static MaskTypesCommand create(Composite parent) {
    return new MaskTypesCommand(parent);
  }

  private MaskTypesCommand(Composite parent) {
    this.parent = parent;
  }

  @Override
  public boolean execute() {
    if (!AppInfo.checkFeature(this.parent.getShell(), Feature.DATA_MASKING)) {
      return false;
    }
    // Starts false, so execute reports failure unless executeMask runs inside runInUi and returns
    // true.
    AtomicBoolean result = new AtomicBoolean(false);
    ((UiThreadRunner) this.parent).runInUi(() -> result.set(this.executeMask()));
    return result.get();
  }

  private boolean executeMask() {
    List<MaskingField> fields = ((MaskingTabHolder) this.parent).getMaskingViewer().getSelectedFields();
    // With no selection the method returns false before any dialog opens.
    if (fields == null || fields.isEmpty()) {
      return false;
    }
    // The copies are taken before editMaskTypes changes the fields' rules, so this list keeps the
    // previous rules and identifiers.
    List oldFieldsState = fields.stream().map(MaskingField::copy).collect(Collectors.toList());
    if (!this.editMaskTypes(fields)) {
      return false;
    }
    List newFieldsState = fields.stream().map(MaskingField::copy).collect(Collectors.toList());
    // The first element holds the live field objects, which undo and redo later modify directly.
    this.history.push(Pair.create(fields, Pair.create(oldFieldsState, newFieldsState)));
    MaskingField firstField = fields.iterator().next();
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.messageWithDetails("Mask types " + firstField.getRules().stream().map(MaskingRule::getMongoType).map(MongoTypes::toFieldType).map(FieldType::getDescription).sorted().collect(Collectors.joining(", ")), fields.stream().map(MaskingField::getIdentifier).map(SqlIdentifier::getName).collect(Collectors.joining(", "))));
    return true;
  }

  @Override
  public void undo() {
    if (!AppInfo.checkFeature(this.parent.getShell(), Feature.DATA_MASKING)) {
      return;
    }
    ((UiThreadRunner) this.parent).runInUi(this::undoMask);
  }

  private void undoMask() {
    Optional changePairOptional = this.history.pollUndo();
    if (changePairOptional.isEmpty()) {
      return;
    }
    Pair changePair = (Pair)changePairOptional.get();
    List<MaskingField> fieldList = (List<MaskingField>)changePair.getFirst();
    List oldFieldsState = (List)((Pair)changePair.getSecond()).getFirst();
    // The entry has already been polled at this point, so an empty list drops it without any
    // change or log message.
    if (fieldList.isEmpty() || oldFieldsState.isEmpty()) {
      return;
    }
    // Read before the loop, while the first field still holds the edited rules.
    Set<MaskingRule> rules = fieldList.get(0).getRules();
    Iterator currentFieldsIterator = fieldList.iterator();
    Iterator oldFieldStateIterator = oldFieldsState.iterator();
    // The first field's parent map is used to suspend events for all the fields; if it is null,
    // the error is logged and nothing is restored.
    SourceCollectionRef collectionMap = fieldList.get(0).getParent().getMap();
    if (collectionMap == null) {
      Logger.error("map should not be null");
      return;
    }
    // Events stay off for the whole batch, and the finally block turns them back on even if a
    // field update throws.
    collectionMap.setEventsEnabled(false);
    try {
      // Fields and copies are matched by position, and the loop stops at the end of the shorter
      // list.
      while (currentFieldsIterator.hasNext() && oldFieldStateIterator.hasNext()) {
        MaskingField field = (MaskingField)currentFieldsIterator.next();
        MaskingField oldField = (MaskingField)oldFieldStateIterator.next();
        // Both the identifier and the rules are restored from the copy taken before the edit.
        field.withIdentifier(oldField.getIdentifier());
        field.setRules(oldField.getRules());
        field.notifyChanged();
      }
    }
    finally {
      collectionMap.setEventsEnabled(true);
    }
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.messageWithDetails("Undo: Mask types " + rules.stream().map(MaskingRule::getMongoType).map(MongoTypes::toFieldType).map(FieldType::getDescription).sorted().collect(Collectors.joining(", ")), fieldList.stream().map(MaskingField::getIdentifier).map(SqlIdentifier::getName).collect(Collectors.joining(", "))));
  }

  @Override
  public void redo() {
    if (!AppInfo.checkFeature(this.parent.getShell(), Feature.DATA_MASKING)) {
      return;
    }
    ((UiThreadRunner) this.parent).runInUi(this::redoMask);
  }

  private void redoMask() {
    Optional changePairOptional = this.history.pollRedo();
    if (changePairOptional.isEmpty()) {
      return;
    }
    Pair changePair = (Pair)changePairOptional.get();
    List<MaskingField> fieldList = (List<MaskingField>)changePair.getFirst();
    List newFieldsState = (List)((Pair)changePair.getSecond()).getSecond();
    Iterator currentFieldsIterator = fieldList.iterator();
    Iterator newFieldStateIterator = newFieldsState.iterator();
    // Unlike undo, only the live list is checked here; an empty list of new copies just means the
    // loop does nothing.
    if (fieldList.isEmpty()) {
      return;
    }
    SourceCollectionRef collectionMap = fieldList.get(0).getParent().getMap();
    if (collectionMap == null) {
      Logger.error("map should not be null");
      return;
    }
    collectionMap.setEventsEnabled(false);
    try {
      // Applies the copies taken after the edit back onto the live fields, paired by position.
      while (currentFieldsIterator.hasNext() && newFieldStateIterator.hasNext()) {
        MaskingField field = (MaskingField)currentFieldsIterator.next();
        MaskingField newField = (MaskingField)newFieldStateIterator.next();
        field.withIdentifier(newField.getIdentifier());
        field.setRules(newField.getRules());
        field.notifyChanged();
      }
    }
    finally {
      collectionMap.setEventsEnabled(true);
    }
    ((MaskingPageAccess) this.parent).getUnit().getSession().getUndoLog().add(UndoEntryFactory.messageWithDetails("Redo: Mask types " + fieldList.get(0).getRules().stream().map(MaskingRule::getMongoType).map(MongoTypes::toFieldType).map(FieldType::getDescription).sorted().collect(Collectors.joining(", ")), fieldList.stream().map(MaskingField::getIdentifier).map(SqlIdentifier::getName).collect(Collectors.joining(", "))));
  }

  /**
   * Returns true only when the dialog is confirmed and the chosen rules have been applied; a null
   * list, the '_id' refusal or a cancelled dialog returns false.
   */
  protected boolean editMaskTypes(List<MaskingField> maskingFields) {
    if (maskingFields == null) {
      return false;
    }
    // Only an '_id' field whose parent is the root counts, so an '_id' inside a nested document
    // does not trigger the refusal.
    boolean aboutToMaskIdField = maskingFields
      .stream()
      .anyMatch(mf -> mf.getIdentifier().getName().equals("_id")
        && mf.getParent().isRoot()
      );
    DataMaskingUnit unit = ((MaskingPageAccess) this.parent).getUnit();
    Shell shell = this.parent.getShell();
    if (unit.isLinked() && aboutToMaskIdField) {
      MessageDialogs.showError(shell, "In-place Data Masking", "Masking the '_id' field is not allowed for in-place data masking.");
      return false;
    }
    FieldEditDialog builder = new MaskingNodeBuilder(shell, maskingFields).withMode(EditMode.EDIT).build();
    // Any return value other than 0 is treated as a cancel, and the fields are left unchanged.
    if (builder.open() != 0) {
      return false;
    }
    List selectedRules = builder.getSelectedRules();
    // Each field receives its own new LinkedHashSet of the selected rules, which keeps the
    // dialog's order, and is then notified of the change.
    SourceCollectionRef.applyToFields(maskingFields, (Consumer<MaskingField>) m -> m.setRules(new LinkedHashSet<MaskingRule>(selectedRules)).notifyChanged());
    return true;
  }
}
