package t3.tasks;

import java.util.UUID;

/**
 * Where an import reads from and writes to: a folder and the target connection.
 */
public class ImportLocation {
    private final String folder;
    private final UUID connectionId;

    public ImportLocation(String folder, UUID connectionId) {
        this.folder = folder;
        this.connectionId = connectionId;
    }

    public String getFolder() {
        return folder;
    }

    public UUID getConnectionId() {
        return connectionId;
    }
}
