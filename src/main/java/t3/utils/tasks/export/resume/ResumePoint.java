package t3.utils.tasks.export.resume;

import java.time.Instant;

import org.bson.Document;

/**
 * The last exported value of the resume field. The next incremental export starts after it. A
 * point whose stored value can no longer be read is invalid.
 */
public class ResumePoint {

    private final String fieldName;
    private final String valueJson;
    private final Instant time;
    private final Object value;

    public ResumePoint(String fieldName, Object value) {
        this(fieldName, new Document("v", value).toJson(), Instant.now());
    }

    ResumePoint(String fieldName, String valueJson, Instant time) {
        this.fieldName = fieldName;
        this.valueJson = valueJson;
        this.time = time;
        Object parsed;
        try {
            parsed = Document.parse(valueJson).get("v");
        } catch (RuntimeException e) {
            parsed = null;
        }
        this.value = parsed;
    }

    public boolean isValid() {
        return fieldName != null && value != null;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    String getValueJson() {
        return valueJson;
    }

    Instant getTime() {
        return time;
    }

    public String getDisplayText() {
        return fieldName + " : " + value + " (" + time + ")";
    }
}
