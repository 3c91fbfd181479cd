package t3.eldanex.gui.index;

/**
 * The outcome of an index operation that ran outside the index manager, such as a copy.
 */
public enum OperationResult {
    SUCCESS, FAILED
}
