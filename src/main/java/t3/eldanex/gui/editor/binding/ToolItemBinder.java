package t3.eldanex.gui.editor.binding;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.ToolItem;

/**
 * Keeps a check tool item's selection in step with a state.
 */
public final class ToolItemBinder {

    private ToolItemBinder() {
    }

    /** Returns the action that sets the item's selection from the state again. */
    public static Runnable bind(ToolItem item, Supplier<Boolean> state) {
        return () -> {
            if (!item.isDisposed()) {
                item.setSelection(Boolean.TRUE.equals(state.get()));
            }
        };
    }
}
