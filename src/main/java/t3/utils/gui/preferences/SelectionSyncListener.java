/*
 * Keeps the six slot combos of an AppearancePreferences page from sharing the same nonzero choice.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionSyncListener extends SelectionAdapter
{
    SelectionSyncListener(AppearancePreferences appearancePreferences, int index)
    {
        this.owner = appearancePreferences;
        this.index = index;
    }

        /**
         * If another combo already shows the newly chosen nonzero index, that combo takes
         * slotTypeIndexes of this slot, and both combos are updated through updateSlotType. Index
         * 0 is never checked, so any number of combos may hold it. For example, if combo 2 shows 4
         * and combo 0 picks 4, combo 2 is set to slotTypeIndexes[0].
         */
        public void widgetSelected(SelectionEvent e)
        {
          int si = owner.slotCombos[index].getSelectionIndex();
            if (si > 0)
            {
                for (int c = 0; c < 6; c++)
                {
                  int csi = owner.slotCombos[c].getSelectionIndex();
                    if (c != index && csi == si)
                    {
                        owner.slotCombos[c].select(owner.slotTypeIndexes[index]);
              owner.updateSlotType(c);
                    }
                }
            }
            owner.updateSlotType(index);
        }

        final int index;
    final AppearancePreferences owner;
}
