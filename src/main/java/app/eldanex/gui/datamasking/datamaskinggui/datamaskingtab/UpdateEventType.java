package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * What changed in the field masking dialog: the type of the rule, its method, or a value that only
 * changes the example.
 */
public enum UpdateEventType {
    TYPE_CHANGE, METHOD_UPDATE, EXAMPLE_UPDATE
}
