package t3.utils.state;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.AppInfo;

/**
 * Builds components back from saved state, and knows which state is being restored.
 */
public final class StateRestorer {

    private static final Deque<PropertyBag> RESTORING = new ArrayDeque<>();

    private StateRestorer() {
    }

    /** Builds a component from a state in stored form (PropertyBag.toMap); null when it can't. */
    public static <T> T restore(Class<T> type, Map<String, ?> state, ParamMap params) {
        return state == null ? null : build(type, PropertyBag.fromMap(state), params);
    }

    static <T> T build(Class<T> type, PropertyBag state, ParamMap params) {
        if (state == null || (state.getAppFeature() != null && !AppInfo.hasFeature(state.getAppFeature()))) {
            return null;
        }
        RESTORING.push(state);
        try {
            return type.cast(state.createComponent(params));
        } catch (RuntimeException e) {
            Logger.error(e, "Cannot restore {} from saved state", state.getType());
            return null;
        } finally {
            RESTORING.pop();
        }
    }

    static PropertyBag current() {
        return RESTORING.peek();
    }
}
