package t3.utils;

import java.util.List;

/**
 * The result of a find run in a collection tab: the operation that produced it, its request
 * and the page of documents read.
 */
public class QueryResult {

    private final Object operation;
    private final Object request;
    private final Page page;
    private final boolean view;
    private final boolean projection;

    public QueryResult(Object operation, Object request, List documents, boolean view, boolean projection) {
        this.operation = operation;
        this.request = request;
        this.page = new Page(documents);
        this.view = view;
        this.projection = projection;
    }

    /** True when this result came from the given operation. */
    public boolean isFor(Object operation) {
        return this.operation == operation;
    }

    public Object getRequest() {
        return request;
    }

    public Page getPage() {
        return page;
    }

    /** True when the documents come from a view, so they are read-only. */
    public boolean isView() {
        return view;
    }

    public boolean hasProjection() {
        return projection;
    }

    @Override
    public String toString() {
        return "QueryResult[" + request + ", " + page.documents.size() + " documents]";
    }

    /** One page of result documents. */
    public static final class Page {
        private final List documents;

        Page(List documents) {
            this.documents = documents == null ? List.of() : documents;
        }

        public List getDocuments() {
            return documents;
        }
    }
}
