package t3.operations.store;

/**
 * The kind of change a history entry records.
 */
public enum OperationType {
    Delete
}
