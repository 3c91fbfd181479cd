/*
 * Lists the BSON types a field can have, each with the text the views show for it. That text is
 * returned by toString and getDescription and is also the key fromString looks a type up by.
 */
package t3.utils.document;

/**
 * The BSON type of a field as the document views show it.
 */
public enum FieldType {
    UNKNOWN("Unknown"),
    NULL("Null"),
    OBJECT_ID("ObjectId"),
    DBREF("DBRef"),
    DOCUMENT("Document"),
    OBJECT("Object"),
    ARRAY("Array"),
    STRING("String"),
    NUMBER("Double"),
    NUMBER_INT("Int32"),
    NUMBER_LONG("Int64"),
    NUMBER_DECIMAL("Decimal128"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    TIMESTAMP("Timestamp"),
    CODE("Code"),
    CODE_WITH_SCOPE("Code with scope"),
    REGEX("Regular expression"),
    BINARY("Binary"),
    SYMBOL("Symbol"),
    MIN_KEY("MinKey"),
    MAX_KEY("MaxKey");

    private final String description;

    FieldType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The type with this description; UNKNOWN for any other text.
     */
    public static FieldType fromString(String description) {
        // Matches the description exactly and case-sensitively, not the constant name: "Int32"
        // gives NUMBER_INT, while "NUMBER_INT" or null gives UNKNOWN.
        for (FieldType type : values()) {
            if (type.description.equals(description)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return description;
    }
}
