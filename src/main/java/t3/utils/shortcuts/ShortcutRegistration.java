package t3.utils.shortcuts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * One binding of a registry: the keys it takes, the conditions under which it is on, and what it
 * runs. A binding without a handler just uses up its key.
 */
public final class ShortcutRegistration {

    private final ShortcutRegistry registry;
    private final BiPredicate<Integer, Integer> matcher;
    private final List<BooleanSupplier> conditions = new ArrayList<>();
    private BooleanSupplier handler = () -> true;

    ShortcutRegistration(ShortcutRegistry registry, BiPredicate<Integer, Integer> matcher) {
        this.registry = registry;
        this.matcher = matcher;
    }

    public ShortcutRegistration when(BooleanSupplier condition) {
        conditions.add(condition);
        return this;
    }

    public ShortcutRegistration when(Predicate<Void> condition) {
        return when(() -> condition.test(null));
    }

    public ShortcutRegistration then(Runnable action) {
        return onExecute(() -> {
            action.run();
            return true;
        });
    }

    /** The handler tells whether it used up the key. */
    public ShortcutRegistration onExecute(BooleanSupplier action) {
        handler = action;
        return this;
    }

    public void remove() {
        registry.remove(this);
    }

    boolean isActive(int keyCode, int stateMask) {
        return matcher.test(keyCode, stateMask) && conditions.stream().allMatch(BooleanSupplier::getAsBoolean);
    }

    boolean execute() {
        return handler.getAsBoolean();
    }
}
