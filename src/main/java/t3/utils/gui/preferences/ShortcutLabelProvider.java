/*
 * Supplies the shortcut column text: for an action, the labels of its shortcuts in the working
 * keymap joined by ", ", so shortcuts labelled A and B give "A, B"; categories and other elements
 * get an empty string.
 */
package t3.utils.gui.preferences;

import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.shortcuts.Action2;
import t3.utils.actions.KeyStroke;

class ShortcutLabelProvider extends ColumnLabelProvider {
    final KeymapPreferences owner;

    ShortcutLabelProvider(KeymapPreferences owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof Action2) {
            Action2 action = (Action2) element;

            return owner.keymap.getShortcuts(action).stream()
                    .map(KeyStroke::getLabel)
                    .collect(Collectors.joining(", "));
        } else {
            return "";
        }
    }
}
