package t3.utils.export.source;

/**
 * Kinds of sources a script or export unit reads from. Sources that hold documents in memory
 * cannot be saved with a task.
 */
public enum ScriptSourceType {
    SERVER("Server"), DATABASE("Database"), COLLECTION("Collection"), VIEW("View"),
    FIND_QUERY("Find query"), AGGREGATE_QUERY("Aggregation query"), CURSOR("Current cursor", true),
    SELECTED_DOCUMENTS("Selected documents", true), IN_MEMORY("Query result", true), STATIC("Documents");

    private final String description;
    private final boolean notSaveable;

    ScriptSourceType(String description) {
        this(description, false);
    }

    ScriptSourceType(String description, boolean notSaveable) {
        this.description = description;
        this.notSaveable = notSaveable;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNotSaveable() {
        return notSaveable;
    }
}
