package t3.utils.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.utils.export.operations.ImportOperation;

/**
 * A collection import task's job: its operations under an id that saved tasks refer to.
 */
public class TransferJob {

    private UUID id = UUID.randomUUID();
    private List<ImportOperation> operations;

    public TransferJob(List operations) {
        this.operations = new ArrayList<>(operations);
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public List<ImportOperation> getOperations() {
        return operations;
    }

    public void setOperations(List operations) {
        this.operations = new ArrayList<>(operations);
    }

    /** Replaces the operations by fresh copies; the id stays. */
    public void resetPreserveId() {
        operations = toConfig().operations;
    }

    /** Runs every operation; returns the documents written. */
    public long execute() {
        long count = 0;
        for (ImportOperation operation : operations) {
            count += operation.execute();
        }
        return count;
    }

    /** A copy of the job, as a task keeps it. */
    public TransferJob toConfig() {
        return fromMap(toMap());
    }

    public Map toMap() {
        List<Map> maps = new ArrayList<>();
        operations.forEach(o -> maps.add(o.toMap()));
        Map map = new HashMap();
        map.put("id", id.toString());
        map.put("operations", maps);
        return map;
    }

    public static TransferJob fromMap(Map map) {
        List<ImportOperation> operations = new ArrayList<>();
        for (Object operation : (List) map.get("operations")) {
            operations.add(ImportOperation.fromMap((Map) operation));
        }
        TransferJob job = new TransferJob(operations);
        job.id = UUID.fromString((String) map.get("id"));
        return job;
    }
}
