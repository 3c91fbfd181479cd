package t3.utils.shortcuts;

import java.util.function.BiPredicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.actions.KeyStroke;
import t3.utils.gui.AcceleratorMenuItem;

/**
 * Shows the keymap's shortcuts on menu items (as their accelerator) and in tool tips, and binds
 * menu items to their shortcut.
 */
public final class ShortcutHints {

    private ShortcutHints() {
    }

    /**
     * Shows the action's first key stroke as the item's accelerator; none clears it. A null item (one
     * its feature leaves out of the menu) is skipped.
     */
    public static void applyShortcut(MenuItem item, Action2 action) {
        if (item instanceof AcceleratorMenuItem) {
            ((AcceleratorMenuItem) item).setAccelerator(action.getFirstAccelerator(), true);
        } else if (item != null) {
            item.setAccelerator(action.getFirstAccelerator());
        }
    }

    /**
     * Shows the shortcut on the item, and lets the registry select the item when the shortcut is
     * pressed while the item is enabled. The binding ends with the item.
     */
    public static void bindShortcut(MenuItem item, Action2 action, ShortcutRegistry registry) {
        applyShortcut(item, action);
        ShortcutRegistration binding = registry.bind(action).when(() -> !item.isDisposed() && item.isEnabled())
                .then(() -> select(item));
        item.addDisposeListener(e -> binding.remove());
    }

    /** The tool tip is the text, the shortcut in brackets when there is one, then the detail. */
    public static void setToolTip(ToolItem item, String text, Action2 action, String detail) {
        String keys = action.formatFirstKeyCombination();
        item.setToolTipText(text + (keys.isEmpty() ? "" : " (" + keys + ")") + detail);
    }

    public static void setToolTip(ToolItem item, String text, Action2 action) {
        setToolTip(item, text, action, "");
    }

    /** The key of a default action (Enter). */
    public static KeyStroke getDefault() {
        return KeyStroke.of(SWT.CR, 0);
    }

    public static boolean hasModifier(int modifier, int stateMask) {
        return (stateMask & modifier) != 0;
    }

    /** Enter, with or without modifiers, runs a query from its editor. */
    public static BiPredicate<Integer, Integer> runQueryTrigger() {
        return (key, state) -> key == SWT.CR || key == SWT.KEYPAD_CR;
    }

    private static void select(MenuItem item) {
        if ((item.getStyle() & SWT.CHECK) != 0) {
            item.setSelection(!item.getSelection());
        } else if ((item.getStyle() & SWT.RADIO) != 0) {
            item.setSelection(true);
        }
        item.notifyListeners(SWT.Selection, new Event());
    }
}
