package t3.utils.settings;

/**
 * The type of the _id generated for a new document.
 */
public enum IdType {
    NONE,
    OBJECT_ID,
    UUID,
    STRING_OBJECT_ID,
    STRING_UUID
}
