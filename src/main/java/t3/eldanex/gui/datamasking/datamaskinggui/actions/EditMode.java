package t3.eldanex.gui.datamasking.datamaskinggui.actions;

/**
 * What the field masking dialog does: edit the rules of fields, or add a child or a sibling field.
 */
public enum EditMode {
    EDIT, ADD_CHILD, ADD_SIBLING
}
