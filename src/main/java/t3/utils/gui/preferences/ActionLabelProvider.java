/*
 * Supplies the name column text of the keymap tree: a category shows its display string, an action
 * its description.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.actions.ActionCategory;
import t3.utils.shortcuts.Action2;

class ActionLabelProvider extends ColumnLabelProvider {
    final KeymapPreferences owner;

    ActionLabelProvider(KeymapPreferences owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof ActionCategory) {
            ActionCategory category = (ActionCategory) element;

            return category.getDisplayString();
        } else if (element instanceof Action2) {
            Action2 action = (Action2) element;

            return action.getDescription();
        } else {
            // Any other element type gets an empty string rather than null, which leaves the cell
            // blank.
            return "";
        }
    }
}
