package t3.utils.command.aggregate;

import com.mongodb.AggregationOptions;
import com.mongodb.client.AggregateIterable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.BsonValue;
import org.bson.Document;

import app.utils.connman.Connection3;
import t3.utils.JsonUtils;

/**
 * An aggregate command: the target collection, the pipeline stages, the options and the index
 * hint, as the aggregation editor builds it for running, explaining and code generation.
 */
public class AggregateCommand {

    private String database;
    private String collection;
    private String label;
    private Connection3 connection;
    private AggregationOptions options = AggregationOptions.builder().build();
    private BsonValue hint;
    private final List<Document> pipeline = new ArrayList<>();

    private AggregateCommand(String database, String collection) {
        this.database = database;
        this.collection = collection;
    }

    public static AggregateCommand create(String database, String collection) {
        return new AggregateCommand(database, collection);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Connection3 getConnection() {
        return connection;
    }

    public void setConnection(Connection3 connection) {
        this.connection = connection;
    }

    public void setTarget(String database, String collection) {
        this.database = database;
        this.collection = collection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /** The index hint: an index name or a key document, as text, map or BSON. */
    public void setHint(Object hint) {
        this.hint = hint == null ? null : JsonUtils.parseHint(hint);
    }

    public BsonValue getIndexHint() {
        return hint;
    }

    /** What the run applies besides the options: the index hint. */
    public BsonValue getReadOptions() {
        return hint;
    }

    public AggregationOptions getOptions() {
        return options;
    }

    public void setOptions(AggregationOptions options) {
        this.options = options;
    }

    /**
     * Appends a stage with the operator and its specification: a document or other value, or
     * shell JSON text, which is parsed when it can be.
     */
    public void setOption(String operator, Object spec) {
        Object value = spec;
        if (spec instanceof String) {
            try {
                value = Document.parse("{v: " + spec + "\n}").get("v");
            } catch (RuntimeException e) {
                value = spec;
            }
        }
        pipeline.add(new Document(operator, value));
    }

    public List<Document> getPipeline() {
        return pipeline;
    }

    /** Applies the options and the hint to an aggregate call before it runs. */
    public static AggregateIterable applyOptions(AggregateIterable iterable, AggregationOptions options, BsonValue hint) {
        if (options.getAllowDiskUse() != null) {
            iterable.allowDiskUse(options.getAllowDiskUse());
        }
        if (options.getBatchSize() != null) {
            iterable.batchSize(options.getBatchSize());
        }
        if (options.getMaxTime(TimeUnit.MILLISECONDS) > 0) {
            iterable.maxTime(options.getMaxTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        }
        if (options.getCollation() != null) {
            iterable.collation(options.getCollation());
        }
        if (hint != null) {
            if (hint.isString()) {
                iterable.hintString(hint.asString().getValue());
            } else {
                iterable.hint(hint.asDocument());
            }
        }
        return iterable;
    }
}
