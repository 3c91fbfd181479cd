/*
 * Snapshot of a unit's target path and mapping, recorded before and after target changes.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.ColumnPath;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;

 class TargetCollectionState {
  ColumnPath collection;
  SourceCollectionRef holder;
}
