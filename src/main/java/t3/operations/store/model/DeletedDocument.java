package t3.operations.store.model;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/**
 * A copy of one deleted document, as JSON, kept under the id of the operation that deleted it.
 */
public class DeletedDocument {
    private final long operationId;
    private final String json;

    public DeletedDocument(long operationId, String documentId, LocalDateTime time, String json) {
        this.operationId = operationId;
        this.json = json;
    }

    public long getOperationId() {
        return operationId;
    }

    public String getJson() {
        return json;
    }

    public long getSize() {
        return json.getBytes(StandardCharsets.UTF_8).length;
    }
}
