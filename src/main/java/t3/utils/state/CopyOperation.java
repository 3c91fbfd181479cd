package t3.utils.state;

import java.util.Map;

/**
 * A component whose state is kept across sessions. It gives its state as a PropertyBag, and the
 * bag builds it back. Registered components are kept in the JsonReader store under their state id;
 * parts (registerInstance) are kept inside the state of the component that holds them.
 */
public interface CopyOperation {

    PropertyBag getState();

    /** The key the state is stored under; the state's type unless a component has its own. */
    default String getStateId() {
        return getState().getType();
    }

    /** Whether the state is written to disk at the end of the session. */
    default boolean isPersistent() {
        return true;
    }

    /** Keeps this component's state in the store from now on. */
    default void registerState() {
        JsonReader.getInstance().register(this, null);
    }

    /** Keeps this component's state inside the state of the registered component that holds it. */
    default void registerInstance() {
        JsonReader.getInstance().registerPart(this);
    }

    /** Takes the state again soon, once the current changes are done. */
    default void markModified() {
        JsonReader.getInstance().markModified(this);
    }

    /** Takes the state now and returns it as stored. */
    default PropertyBag getMemento() {
        return JsonReader.getInstance().capture(this);
    }

    /** Runs the action on the UI thread after the restore work queued so far. */
    default void runAfterRestore(Runnable action) {
        JsonReader.getInstance().runAfterRestore(action);
    }

    /**
     * Builds a component from a stored state and registers it under the state's id. Null when there
     * is no state or it can't be restored.
     */
    static <T> T restore(Class<T> type, PropertyBag state, ParamMap params) {
        T component = StateRestorer.build(type, state, params);
        if (component != null) {
            JsonReader.getInstance().register((CopyOperation) component, state.getId());
        }
        return component;
    }

    /**
     * Builds a part from the state of the component being restored, which keeps it under the part's
     * class name. Null when there is none.
     */
    static <T> T find(Class<T> type, ParamMap params) {
        PropertyBag holder = getCurrent();
        T part = holder == null ? null : StateRestorer.restore(type, (Map<String, ?>) holder.get(type.getSimpleName()), params);
        if (part != null) {
            JsonReader.getInstance().registerPart((CopyOperation) part);
        }
        return part;
    }

    /** Builds a component from a state in text form (PropertyMap.toData of PropertyBag.toMap). */
    static <T> T read(Class<T> type, String data, ParamMap params) {
        return StateRestorer.restore(type, (Map<String, ?>) JsonReader.parse(data), params);
    }

    /** The state being restored right now, or null. */
    static PropertyBag getCurrent() {
        return StateRestorer.current();
    }
}
