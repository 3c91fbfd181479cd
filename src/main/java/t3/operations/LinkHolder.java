package t3.operations;

/**
 * The outcome of a step: a value, an error, or a partial value together with the error that ended
 * the step.
 */
public class LinkHolder {
    private final Object value;
    private final Throwable error;

    public LinkHolder(Object value) {
        this(value, null);
    }

    public LinkHolder(Throwable error) {
        this(null, error);
    }

    public LinkHolder(Object value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public Object getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }
}
