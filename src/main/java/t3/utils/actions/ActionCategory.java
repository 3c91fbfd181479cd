/*
 * Each category holds its display text and an optional parent, forming a tree whose roots have a
 * null parent; getPath walks the parent links to list the chain.
 */
package t3.utils.actions;

import java.util.LinkedList;
import java.util.List;

/**
 * The groups of the keymap, nested below the main menu and the parts of the program.
 */
public enum ActionCategory {
    /**
     * A null parent makes the category a top-level group.
     */
    GENERAL("General", null),
    MAIN_MENU("Main menu", null),
    /**
     * A parent must be declared above its children, since an enum constant cannot refer to one
     * declared later.
     */
    FILE("File", MAIN_MENU),
    EDIT("Edit", MAIN_MENU),
    VIEW("View", MAIN_MENU),
    QUERY("Query", MAIN_MENU),
    TASK("Task", MAIN_MENU),
    DATABASE("Database", MAIN_MENU),
    COLLECTION("Collection", MAIN_MENU),
    DOCUMENT("Document", MAIN_MENU),
    INDEX("Index", MAIN_MENU),
    GRIDFS("GridFS", MAIN_MENU),
    CONNECTION_TREE("Connection tree", null),
    QUICK_CONNECT("Quick connect", null),
    CODE_EDITORS("Code editors", null),
    COLLECTION_TAB("Collection tab", null),
    FIND_REPLACE("Find and replace", null),
    INTELLISHELL("IntelliShell", null),
    SQL("SQL query", null),
    AGGREGATION("Aggregation editor", null),
    SAVED_QUERIES("Saved queries", null),
    EXPORT("Export", null),
    SESSION("Session restore", null);

    private final String displayString;
    private final ActionCategory parent;

    ActionCategory(String displayString, ActionCategory parent) {
        this.displayString = displayString;
        this.parent = parent;
    }

    public String getDisplayString() {
        return displayString;
    }

    public ActionCategory getParent() {
        return parent;
    }

    /** The categories from the top level down to this one. */
    public List<ActionCategory> getPath() {
        LinkedList<ActionCategory> path = new LinkedList<>();
        for (ActionCategory c = this; c != null; c = c.parent) {
            // Adding at the front puts the root first: FILE gives [MAIN_MENU, FILE], GENERAL just
            // [GENERAL].
            path.addFirst(c);
        }
        return path;
    }
}
