/*
 * Turns the query texts of a collection tab into a QueryDescription and wraps it in a
 * ResultOperation of the fitting kind, returned as a ConnectListener. Text is parsed in describe,
 * so the factories taking query text throw QueryParseException before any operation exists; fetch
 * and recount reuse a description from an earlier run instead. No state is kept: every method is
 * static and the constructor is private.
 */
package t3.utils.collectionview;

import com.mongodb.client.model.Collation;

import app.utils.connman.Connection3;
import t3.utils.ErrorReporter;
import t3.utils.docsview.ConnectListener;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.query.model.QueryDescription;

/**
 * Builds the operations a collection tab runs: find (a page of a query), findOne, fetch (more
 * documents of an open query) and count.
 */
final class RequestFactory {

    private RequestFactory() {
    }

    private static QueryDescription describe(final Connection3 connection, final String database, final String collection, final String query,
            final String projection, final String sort, final int skip, final int limit) throws QueryParseException {
        // Builds the description in a fixed chain of target, filter with projection, sort, skip
        // and limit; a parse failure in any step aborts the whole build.
        return QueryDescription.forCollection(connection, database, collection).withQuery(query, projection).withSort(sort)
                .withSkip(skip).withLimit(limit);
    }

    /** Reads pageSize documents from offset page of the query; a negative page reads the last page. */
    static ConnectListener createFindOperation(final Connection3 connection, final String database, final String collection,
            final String query, final String projection, final String sort, final int skip, final int limit, final boolean allowDiskUse,
            final Collation collation, final int pageSize, final int page, final AbstractResultsTab tab) throws QueryParseException {
        final QueryDescription request = describe(connection, database, collection, query, projection, sort, skip, limit);
        request.allowDiskUse(allowDiskUse);
        request.collation(collation);
        // cached is 0, so the whole page is read from the server; a page of -1 makes
        // ResultOperation count the matches and work out the last page's offset.
        return new ResultOperation(ResultOperation.Kind.FIND, connection, request, tab, page, pageSize, 0, null);
    }

    static ConnectListener createFindOneOperation(final Connection3 connection, final String database, final String collection,
            final String query, final String projection, final AbstractResultsTab tab) throws QueryParseException {
        // The sort is empty and skip and limit are 0, meaning none; the tab's page size is passed
        // though only one document is read.
        return new ResultOperation(ResultOperation.Kind.FIND_ONE, connection,
                describe(connection, database, collection, query, projection, "{}", 0, 0), tab, 0, tab.pageSize, 0, null);
    }

    /** Reads the documents from index from to index to of an open query; null when it is not open. */
    static ConnectListener createFetchOperation(final Connection3 connection, final Object request, final int from, final int to,
            final int pageSkip, final AbstractResultsTab tab) {
        // The request is typed Object for the callers; it must be a QueryDescription or null, or
        // the cast fails.
        final QueryDescription query = (QueryDescription) request;
        // Size is to - from + pageSkip and pageSkip goes in as cached, so to - from documents are
        // read: for from 50, to 100 and pageSkip 10, size is 60 and 50 documents come from the
        // open cursor.
        return query == null || !query.hasCursor() ? null
                : new ResultOperation(ResultOperation.Kind.FETCH, connection, query, tab, from, to - from + pageSkip, pageSkip, null);
    }

    static ConnectListener createCountOperation(final Connection3 connection, final String database, final String collection,
            final String query, final int skip, final int limit, final Collation collation, final AbstractResultsTab tab,
            final ErrorReporter errorReporter) throws QueryParseException {
        // Projection and sort are empty as counting ignores them; skip and limit reach the
        // CountOptions that ResultOperation builds.
        final QueryDescription request = describe(connection, database, collection, query, "{}", "{}", skip, limit);
        request.collation(collation);
        return new ResultOperation(ResultOperation.Kind.COUNT, connection, request, tab, 0, 0, 0, errorReporter);
    }

    /** Counts the documents of the query run last. */
    static ConnectListener createRecountOperation(final Object request, final AbstractResultsTab tab, final ErrorReporter errorReporter) {
        final QueryDescription query = (QueryDescription) request;
        // Counts against the stored description with the tab's own connection, so nothing is
        // parsed again and no QueryParseException can arise.
        return new ResultOperation(ResultOperation.Kind.COUNT, tab.getConnection(), query, tab, 0, 0, 0, errorReporter);
    }

    /** Reads a random sample of the documents matching the query. */
    static ConnectListener createSampleOperation(final Connection3 connection, final String database, final String collection,
            final String query, final int size, final AbstractResultsTab tab) throws QueryParseException {
        // The size goes in as the page size, which ResultOperation uses as the $sample size; skip
        // and limit stay 0 because the pipeline only matches and samples.
        return new ResultOperation(ResultOperation.Kind.SAMPLE, connection,
                describe(connection, database, collection, query, "{}", "{}", 0, 0), tab, 0, size, 0, null);
    }
}
