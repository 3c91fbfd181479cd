package t3.eldanex.gui.index;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Base of the index dialog model and the index change notifier: listeners of index events, plus a
 * context object and a changed flag that the dialog reads.
 */
public class DialogModelBase {

    private final List<Consumer<IndexEventType>> listeners = new CopyOnWriteArrayList<>();
    private Object context;
    private boolean changed;

    public void addIndexEventListener(Consumer<IndexEventType> listener) {
        listeners.add(listener);
    }

    public void removeIndexEventListener(Consumer<IndexEventType> listener) {
        listeners.remove(listener);
    }

    public void fireEvent(IndexEventType event) {
        listeners.forEach(listener -> listener.accept(event));
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    /** True when the edited index starts out as a change to apply, e.g. a failed build to retry. */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
