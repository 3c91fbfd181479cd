package t3.eldanex.gui.users.roles;

/**
 * What the role dialog does: create a role, change a user-defined one or only show one.
 */
public enum EditMode {
    ADD_NEW_2_6, EDIT_2_6, VIEW_2_6
}
