package t3.utils.docsview;

import t3.utils.document.FieldType;

/**
 * One element of a ViewLevelPath: a name with its field type, which may be null.
 */
public class PathElement {
    public final String name;
    public final FieldType type;

    public PathElement(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }
}
