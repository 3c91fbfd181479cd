package t3.solrinia.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.solrinia.CollectionTarget;

/**
 * The result of a schema analysis: which documents of which collection were analysed and, per
 * field path, how often it occurred, with which types and some sample values. It is kept in
 * .3tse files as JSON.
 */
public class SavedAnalysis {
    private String databaseName;
    private String collectionName;
    private boolean view;
    private String connectionId;
    private String query;
    private String projection;
    private long processedCount;
    private final List<FieldStats> fields = new ArrayList<>();
    private transient String directory = "";
    private transient String fileName = "";

    public SavedAnalysis(CollectionTarget target, UUID connectionId, String query, String projection) {
        databaseName = target.getDatabaseName();
        collectionName = target.getCollectionName();
        view = target.isView();
        this.connectionId = connectionId == null ? null : connectionId.toString();
        this.query = query;
        this.projection = projection;
    }

    /** The target without a connection; callers look the connection up by getConnectionId. */
    public CollectionTarget getTarget() {
        CollectionTarget target = new CollectionTarget(databaseName, collectionName, view);
        target.setQuery(query);
        target.setProjection(projection);
        return target;
    }

    public UUID getConnectionId() {
        return connectionId == null ? null : UUID.fromString(connectionId);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getQuery() {
        return query == null ? "" : query;
    }

    public String getProjection() {
        return projection == null ? "" : projection;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    public void setProcessedCount(long processedCount) {
        this.processedCount = processedCount;
    }

    public List<FieldStats> getFields() {
        return fields;
    }

    /** The statistics of the path, added when it is new. */
    public FieldStats field(String path) {
        for (FieldStats field : fields) {
            if (field.path.equals(path)) {
                return field;
            }
        }
        FieldStats field = new FieldStats(path);
        fields.add(field);
        return field;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setLocation(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    /** A field path: how many documents have it, how many values of each type, and a few samples. */
    public static class FieldStats {
        private final String path;
        private long count;
        private final Map<String, Long> types = new LinkedHashMap<>();
        private final List<String> samples = new ArrayList<>();

        FieldStats(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public long getCount() {
            return count;
        }

        public Map<String, Long> getTypes() {
            return types;
        }

        public List<String> getSamples() {
            return samples;
        }

        /** Counts a value of the type; the first five distinct samples are kept. */
        public void add(String type, String sample) {
            count++;
            types.merge(type, 1L, Long::sum);
            if (sample != null && samples.size() < 5 && !samples.contains(sample)) {
                samples.add(sample);
            }
        }
    }
}
