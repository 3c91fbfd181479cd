package t3.comparison.model;

import java.util.UUID;

import t3.compare.model.AnalysisService;

/**
 * One side of a comparison, given by the id of its connection.
 */
public class CollectionQuery extends AnalysisService {

    public CollectionQuery(UUID connectionId, String database, String collection, String query, String projection) {
        super(connectionId, database, collection, query, projection);
    }
}
