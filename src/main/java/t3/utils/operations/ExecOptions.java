package t3.utils.operations;

/**
 * Options of a data operation of the data browser service.
 */
public interface ExecOptions {
}
