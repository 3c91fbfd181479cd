package t3.utils.operations;

/**
 * An action of the data browser service on a view.
 */
public interface ViewAction {
}
