/*
 * Holds a value produced on demand by a supplier. Each resolve call runs the supplier again and
 * stores the result, while peek returns the last stored value without running it.
 */
package app.eldanex.gui;

import java.util.Optional;
import java.util.function.Supplier;

import t3.utils.tasks.ProgressTask;

public class LazyValue {

    private volatile boolean resolved = false;
    private Optional value = Optional.empty();
    private final Supplier supplier;

    public LazyValue(Supplier supplier) {
        this.supplier = supplier;
    }

    public Optional resolve() {
        // The supplier's result must be a ProgressTask or null, otherwise the cast throws. A null
        // result becomes an empty Optional.
        value = Optional.ofNullable((ProgressTask) supplier.get());
        resolved = true;
        return value;
    }

    public Optional peek() {
        return value;
    }

    public boolean isResolved() {
        return resolved;
    }

    public static LazyValue empty() {
        // Resolving this instance always yields an empty Optional, but it still marks the value as
        // resolved.
        return new LazyValue(() -> null);
    }


}
