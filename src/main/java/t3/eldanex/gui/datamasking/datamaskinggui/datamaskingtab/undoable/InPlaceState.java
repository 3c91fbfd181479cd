/*
 * Snapshot of a unit's target path and mapping, used by in-place masking undo history.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.ColumnPath;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;

 class InPlaceState {
  ColumnPath collection;
  SourceCollectionRef holder;
}
