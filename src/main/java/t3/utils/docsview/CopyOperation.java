package t3.utils.docsview;

/**
 * A copy of a view started by the view copier; the tasks that show its progress hold it.
 */
public interface CopyOperation {
}
