package t3.utils.query;

/**
 * A tab showing the documents of a query; its filter and projection are carried over to tools
 * opened from it.
 */
public interface QueryContext {

    String getQuery();

    String getProjection();
}
