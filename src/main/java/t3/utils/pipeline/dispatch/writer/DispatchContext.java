package t3.utils.pipeline.dispatch.writer;

/**
 * Where a dispatched document came from: its namespace and its position in the transfer.
 */
public class DispatchContext {

    private final String namespace;
    private final long index;

    public DispatchContext(String namespace, long index) {
        this.namespace = namespace;
        this.index = index;
    }

    public String getNamespace() {
        return namespace;
    }

    public long getIndex() {
        return index;
    }
}
