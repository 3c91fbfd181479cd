package t3.recovery.history.model;

/**
 * A kept copy of a deleted document.
 */
public class HistoryDocument {
    private final String json;

    public HistoryDocument(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
