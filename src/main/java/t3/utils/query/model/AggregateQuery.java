/*
 * Runs a fixed aggregation pipeline against the collection chosen in QueryBase.
 */
package t3.utils.query.model;

import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCursor;

import app.utils.connman.Connection3;

/**
 * An aggregation pipeline run on one collection.
 */
public class AggregateQuery extends QueryBase {

    private final List<Document> pipeline;

    public AggregateQuery(Connection3 connection, String database, String collection, List<Document> pipeline) {
        super(connection, database, collection);
        this.pipeline = pipeline;
    }

    public List<Document> getPipeline() {
        return pipeline;
    }

    @Override
    public MongoCursor<Document> openCursor() {
        // allowDiskUse(true) lets stages that exceed the server's memory limit spill to disk
        // instead of failing.
        return target().aggregate(pipeline).allowDiskUse(true).iterator();
    }
}
