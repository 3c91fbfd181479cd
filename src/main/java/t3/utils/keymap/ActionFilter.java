package t3.utils.keymap;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import t3.utils.actions.ActionCategory;
import t3.utils.shortcuts.Action2;

/**
 * Filters the keymap's actions by the search of the keymap page.
 */
public final class ActionFilter {

    private ActionFilter() {
    }

    /** The actions whose description or one of whose categories the filter accepts. */
    public static List<Action2> filter(List<Action2> actions, Predicate<String> filter) {
        return actions.stream()
                .filter(a -> filter.test(a.getDescription())
                        || a.getCategory().getPath().stream().map(ActionCategory::getDisplayString).anyMatch(filter))
                .collect(Collectors.toList());
    }
}
