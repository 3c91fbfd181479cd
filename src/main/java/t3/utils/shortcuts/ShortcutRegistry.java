package t3.utils.shortcuts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import t3.utils.actions.KeyStroke;

/**
 * The key bindings of one scope (a control, a window's menus, the whole program). A key press runs
 * the first binding, in the order they were added, that matches it and whose conditions hold.
 */
public class ShortcutRegistry {

    private final List<ShortcutRegistration> bindings = new CopyOnWriteArrayList<>();

    /** Binds the key strokes the keymap gives the action. */
    public ShortcutRegistration bind(Action2 action) {
        return onMatch(action::matches);
    }

    public ShortcutRegistration bind(KeyStroke stroke) {
        return onMatch(stroke::matches);
    }

    /** Binds the key pressed without modifiers. */
    public ShortcutRegistration forKey(int keyCode) {
        return onKeyCombination(0, keyCode);
    }

    public ShortcutRegistration onKeyCombination(int modifiers, int keyCode) {
        return bind(KeyStroke.of(keyCode, modifiers));
    }

    /** Binds the key presses the test accepts; it gets the key code and the state mask. */
    public ShortcutRegistration onMatch(BiPredicate<Integer, Integer> matcher) {
        ShortcutRegistration registration = new ShortcutRegistration(this, matcher);
        bindings.add(registration);
        return registration;
    }

    void remove(ShortcutRegistration registration) {
        bindings.remove(registration);
    }

    /** Runs the binding of the key press, if any; true when the key is used up. */
    public boolean processKeyDown(int keyCode, int stateMask) {
        for (ShortcutRegistration binding : bindings) {
            if (binding.isActive(keyCode, stateMask)) {
                return binding.execute();
            }
        }
        return false;
    }

    /** Whether a binding would take the key, so it must not move the focus. */
    public boolean processTraverse(int keyCode, int stateMask) {
        return bindings.stream().anyMatch(b -> b.isActive(keyCode, stateMask));
    }
}
