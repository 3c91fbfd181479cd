/*
 * Exports the result of an aggregation pipeline run on one collection and saves the pipeline for
 * later runs. Both constructors normalise every stage into a BSON Document. The first converts
 * arbitrary stage objects through JSON; the second parses the JSON strings that toMap writes. read
 * hands the stored stages to the driver's aggregate on each call, so each read runs the pipeline
 * again on the server.
 */
package t3.utils.export.sources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.AggregationOptions;

import app.utils.connman.Connection3;
import t3.utils.DocumentConverter;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ScriptSourceType;

/**
 * An aggregation pipeline on one collection.
 */
public class AggregateQuery extends ExportSource {

    private final String name;
    private final List<Document> pipeline = new ArrayList<>();
    private final boolean allowDiskUse;

    public AggregateQuery(String database, String collection, String name, List pipeline, AggregationOptions options) {
        // No connection id is set here, so the source has no connection until one is assigned
        // elsewhere.
        super(null, database, collection);
        this.name = name;
        for (Object stage : pipeline) {
            // Converting each stage to JSON and parsing it back turns any stage object the
            // converter accepts into a Document. The copies are independent of the caller's list.
            this.pipeline.add(Document.parse(DocumentConverter.toJson(stage)));
        }
        // Only an explicit Boolean.TRUE enables disk use; a null option from the driver options
        // means false.
        allowDiskUse = Boolean.TRUE.equals(options.getAllowDiskUse());
    }

    public AggregateQuery(Map map) {
        super(map);
        name = (String) map.get("name");
        // The saved "pipeline" entry is a list of JSON strings, one per stage, as written by toMap
        // below. A missing entry fails here.
        for (Object stage : (List) map.get("pipeline")) {
            pipeline.add(Document.parse((String) stage));
        }
        allowDiskUse = Boolean.TRUE.equals(map.get("allowDiskUse"));
    }

    @Override
    public ScriptSourceType getType() {
        return ScriptSourceType.AGGREGATE_QUERY;
    }

    @Override
    public Iterable<Document> read(Connection3 connection) {
        // The stages are copied into a List<Bson> because aggregate takes Bson stages, not
        // Documents.
        return connection.getDatabase(database).getCollection(collection).aggregate(new ArrayList<Bson>(pipeline))
                .allowDiskUse(allowDiskUse);
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        List<String> stages = new ArrayList<>();
        // Each stage is saved as JSON text so the map constructor can parse it back with
        // Document.parse.
        pipeline.forEach(stage -> stages.add(stage.toJson()));
        map.put("name", name);
        map.put("pipeline", stages);
        map.put("allowDiskUse", allowDiskUse);
        return map;
    }
}
