package t3.utils.operations;

/**
 * The data operations of the data browser service.
 */
public interface OperationKind {
}
