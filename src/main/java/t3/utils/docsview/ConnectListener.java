package t3.utils.docsview;

/**
 * A running background operation (a query, count or copy job). Tasks and views hold it, and a
 * ProgressClient reports progress only for the operation it currently follows.
 */
public interface ConnectListener {
}
