package t3.utils.export.operations;

import java.util.Map;

/**
 * One step of a transfer job: documents from somewhere into a target collection.
 */
public abstract class ImportOperation {

    private final TargetCollectionDetails target;

    protected ImportOperation(TargetCollectionDetails target) {
        this.target = target;
    }

    public TargetCollectionDetails getTarget() {
        return target;
    }

    /** Writes the documents into the target; both connections must be open. Returns how many. */
    public abstract long execute();

    public abstract Map toMap();

    public static ImportOperation fromMap(Map map) {
        return new CollectionImportOperation(TargetCollectionDetails.fromMap((Map) map.get("target")),
                SourceCollectionDetails.fromMap((Map) map.get("source")));
    }
}
