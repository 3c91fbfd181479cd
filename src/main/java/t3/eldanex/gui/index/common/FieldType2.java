package t3.eldanex.gui.index.common;

import t3.utils.document.FieldType;

/**
 * The kinds of index key, with the value that stands for each in an index's key document.
 */
public enum FieldType2 {
    ASCENDING("Ascending", 1),
    DESCENDING("Descending", -1),
    TEXT("Text", "text"),
    HASHED("Hashed", "hashed"),
    GEO_2DSPHERE("Geospatial (2dsphere)", "2dsphere"),
    GEO_2D("Geospatial (2d)", "2d");

    private final String description;
    private final Object value;

    FieldType2(String description, Object value) {
        this.description = description;
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public Object getValue() {
        return value;
    }

    public FieldType toFieldType() {
        return value instanceof Integer ? FieldType.NUMBER_INT : FieldType.STRING;
    }

    public static FieldType2 fromDescription(String description) {
        for (FieldType2 type : values()) {
            if (type.description.equals(description)) {
                return type;
            }
        }
        return null;
    }

    /** The kind for a key value: any positive number is ascending, any negative one descending. */
    public static FieldType2 fromValue(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number > 0 ? ASCENDING : number < 0 ? DESCENDING : null;
        }
        for (FieldType2 type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
