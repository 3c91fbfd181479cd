/*
 * Applies the type chosen in the dialog's combo to the rule selected in its table, then updates
 * the dialog's fields, notifies listeners and redraws that rule's row.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingTypeLookup;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;

class ApplyTypeAdapter
    extends SelectionAdapter {

  final FieldEditDialog owner;

  ApplyTypeAdapter(FieldEditDialog owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {

    final MaskingRule rule = owner.ruleTable.getSelectedRule();
    // With no rule selected there is nothing to apply, so nothing else runs.
    if (rule == null) {
      return;
    }

    // Combo text that matches no masking type sets the rule's type to null.
    rule.setMaskingType( //
        MaskingTypeLookup.fromString(owner.typeCombo.getText()).orElse(null));

    // The fields are switched to the new type before the METHOD_UPDATE event is sent and the row
    // is refreshed.
    owner.updateFieldsForType();
    owner.events.handleEvent(UpdateEventType.METHOD_UPDATE, null);
    owner.ruleTable.getViewer().refresh(rule);
  }
}
