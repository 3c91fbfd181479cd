package t3.utils.state;

/**
 * A component kept in the state store under a fixed id, built back from it at start.
 */
public interface PersistentComponent extends CopyOperation {

    static <T> T restore(Class<T> type, PropertyBag state, ParamMap params) {
        return CopyOperation.restore(type, state, params);
    }
}
