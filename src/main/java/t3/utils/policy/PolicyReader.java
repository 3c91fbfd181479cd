package t3.utils.policy;

/**
 * Reads administrator policies as typed values.
 */
public final class PolicyReader {

    private PolicyReader() {
    }

    /** The policy as a Boolean; null when it is unset or not a boolean. */
    public static Boolean getBoolean(String name) {
        Object value = AdminPolicy.getValue(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
