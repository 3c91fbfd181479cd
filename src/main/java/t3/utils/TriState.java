package t3.utils;

/**
 * A check box value: on, off, or undetermined.
 */
public enum TriState {
    TRUE, FALSE, UNDETERMINED;

    public static TriState fromBoolean(Boolean value) {
        return value == null ? UNDETERMINED : value ? TRUE : FALSE;
    }

    /** Null for UNDETERMINED. */
    public Boolean toBoolean() {
        return this == UNDETERMINED ? null : this == TRUE;
    }
}
