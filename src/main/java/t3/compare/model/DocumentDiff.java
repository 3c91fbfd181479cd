package t3.compare.model;

import java.util.List;

import org.bson.Document;

import t3.compare.ui.DiffStatus;

/**
 * The comparison of the source and target documents of one key; a missing side is null.
 */
public class DocumentDiff {
    private final Object key;
    private final DiffStatus status;
    private final Document source;
    private final Document target;
    private final List<String> fields;

    public DocumentDiff(Object key, DiffStatus status, Document source, Document target, List<String> fields) {
        this.key = key;
        this.status = status;
        this.source = source;
        this.target = target;
        this.fields = fields;
    }

    public Object getKey() {
        return key;
    }

    public DiffStatus getStatus() {
        return status;
    }

    public Document getSource() {
        return source;
    }

    public Document getTarget() {
        return target;
    }

    /** The paths of the fields whose values differ. */
    public List<String> getFields() {
        return fields;
    }
}
