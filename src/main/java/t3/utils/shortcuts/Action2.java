/*
 * Each constant fixes its category, a label, whether it is hidden and its default key strokes,
 * which the constructor parses once when the enum is initialised into an unmodifiable list. The
 * strokes actually in use are not kept here: getKeyStrokes asks KeymapManager on every call, and
 * matches, getFirstAccelerator and formatFirstKeyCombination all go through it. actionsInCategory
 * filters all constants by their category's path, keeping declaration order.
 */
package t3.utils.shortcuts;

import static t3.utils.actions.ActionCategory.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import t3.utils.actions.ActionCategory;
import t3.utils.actions.KeyStroke;
import t3.utils.keymap.KeymapManager;

/**
 * The actions that can have keyboard shortcuts. Each has a category and description for the keymap
 * page and default key strokes (text form of {@link KeyStroke#parse}); the ones in use come from
 * the user's keymap.
 */
public enum Action2 {
    /**
     * The expand and collapse family differs only in extra modifiers on the same arrow keys.
     */
    GENERAL_EXPAND(GENERAL, "Expand", "M3+ARROW_RIGHT"),
    GENERAL_COLLAPSE(GENERAL, "Collapse", "M3+ARROW_LEFT"),
    GENERAL_EXPAND_RECURSIVELY(GENERAL, "Expand recursively", "M2+M3+ARROW_RIGHT"),
    GENERAL_COLLAPSE_RECURSIVELY(GENERAL, "Collapse recursively", "M2+M3+ARROW_LEFT"),
    GENERAL_EXPAND_ALL(GENERAL, "Expand all", "M1+M3+ARROW_RIGHT"),
    GENERAL_COLLAPSE_ALL(GENERAL, "Collapse all", "M1+M3+ARROW_LEFT"),
    /**
     * "DEL" is also the default of many remove, delete and drop actions in other categories.
     */
    GENERAL_REMOVE_ITEM(GENERAL, "Remove item", "DEL"),
    GENERAL_EDIT_ITEM(GENERAL, "Edit item", "M1+E"),
    GENERAL_SELECT_ALL(GENERAL, "Select all", "M1+A"),
    GENERAL_UNDO(GENERAL, "Undo", "M1+Z"),
    GENERAL_REDO(GENERAL, "Redo", "M1+Y"),
    /**
     * Shares "M1+N" with BOOKMARK_NEW_QUERY; matches only looks at one action's own strokes, so
     * this enum does not choose between such actions.
     */
    MAIN_MENU_FILE_CONNECT(FILE, "Connect...", "M1+N"),
    MAIN_MENU_FILE_OPEN_FILE(FILE, "Load file", "M1+O"),
    MAIN_MENU_FILE_SAVE_FILE(FILE, "Save file", "M1+S"),
    MAIN_MENU_FILE_SAVE_FILE_AS(FILE, "Save file as", "M1+M2+S"),
    MAIN_MENU_FILE_OPEN_VALUESEARCH(FILE, "Open value search", "M1+M3+F"),
    MAIN_MENU_FILE_OPEN_INTELLISHELL(FILE, "Open IntelliShell", "M1+L"),
    MAIN_MENU_FILE_OPEN_SQL(FILE, "Open SQL query", "M1+M2+L"),
    /**
     * Constants with no stroke strings get an empty default list through the empty varargs array.
     */
    MAIN_MENU_FILE_OPEN_TASKS(FILE, "Open tasks"),
    MAIN_MENU_FILE_EXIT(FILE, "Exit", "M1+Q"),
    MAIN_MENU_EDIT_PREFERENCES(EDIT, "Preferences"),
    /**
     * "M1+C" is also the default of the copy actions for databases, collections, indexes, buckets
     * and code editors.
     */
    MAIN_MENU_EDIT_COPY_VALUE(EDIT, "Copy value", "M1+C"),
    MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT(EDIT, "Copy value as text"),
    MAIN_MENU_EDIT_COPY_FIELD(EDIT, "Copy field"),
    MAIN_MENU_EDIT_COPY_PATH(EDIT, "Copy path"),
    MAIN_MENU_EDIT_COPY_DOCUMENT(EDIT, "Copy document", "M1+M2+C"),
    /**
     * "M1+V" is shared with the database paste actions and CODE_EDITORS_PASTE.
     */
    MAIN_MENU_EDIT_PASTE_DOCUMENTS(EDIT, "Paste documents", "M1+V"),
    MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR(VIEW, "Show global toolbar"),
    MAIN_MENU_VIEW_CLOSE_TAB(VIEW, "Close tab", "M1+W"),
    MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT(VIEW, "Close tab without prompting", "M1+M2+W"),
    MAIN_MENU_VIEW_NEXT_TAB(VIEW, "Next tab", "M1+PAGE_DOWN"),
    MAIN_MENU_VIEW_PREVIOUS_TAB(VIEW, "Previous tab", "M1+PAGE_UP"),
    MAIN_MENU_VIEW_REFRESH_VIEW(VIEW, "Refresh view", "M1+R"),
    MAIN_MENU_VIEW_ENABLE_TREE_VIEW(VIEW, "Tree view", "M3+1"),
    MAIN_MENU_VIEW_ENABLE_TABLE_VIEW(VIEW, "Table view", "M3+2"),
    MAIN_MENU_VIEW_ENABLE_JSON_VIEW(VIEW, "JSON view", "M3+3"),
    MAIN_MENU_QUERY_LOAD_QUERY(QUERY, "Load query", "M1+M2+O"),
    MAIN_MENU_QUERY_SAVE_QUERY(QUERY, "Save query", "M1+M3+S"),
    MAIN_MENU_QUERY_SAVE_QUERY_AS(QUERY, "Save query as"),
    MAIN_MENU_TASK_LOAD_TASK(TASK, "Load task"),
    MAIN_MENU_TASK_SAVE_TASK(TASK, "Save task"),
    MAIN_MENU_TASK_SAVE_TASK_AS(TASK, "Save task as"),
    MAIN_MENU_DATABASE_COPY_DATABASES(DATABASE, "Copy databases", "M1+C"),
    /**
     * Both database paste actions have the same default in the same category.
     */
    MAIN_MENU_DATABASE_PASTE_DATABASES(DATABASE, "Paste databases", "M1+V"),
    MAIN_MENU_DATABASE_PASTE_COLLECTIONS(DATABASE, "Paste collections", "M1+V"),
    MAIN_MENU_DATABASE_DROP(DATABASE, "Drop database", "DEL"),
    MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB(COLLECTION, "Open collection tab", "M1+T"),
    MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR(COLLECTION, "Open aggregation editor", "F4"),
    MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE(COLLECTION, "Open map-reduce"),
    MAIN_MENU_COLLECTION_TOGGLE_VQB(COLLECTION, "Show visual query builder", "M1+M2+B"),
    MAIN_MENU_COLLECTION_INSERT_DOCUMENT(COLLECTION, "Insert document", "M1+I"),
    MAIN_MENU_COLLECTION_UPDATE_DIALOG(COLLECTION, "Update documents"),
    MAIN_MENU_COLLECTION_REMOVE_DIALOG(COLLECTION, "Delete documents"),
    MAIN_MENU_COLLECTION_COPY(COLLECTION, "Copy collections", "M1+C"),
    MAIN_MENU_COLLECTION_CLEAR(COLLECTION, "Clear collection"),
    MAIN_MENU_COLLECTION_DROP(COLLECTION, "Drop collection", "DEL"),
    MAIN_MENU_DOCUMENT_VIEW_DOCUMENT(DOCUMENT, "View document", "F3"),
    MAIN_MENU_DOCUMENT_EDIT_DOCUMENT(DOCUMENT, "Edit document", "M1+J"),
    /**
     * "F2" is also used by the GridFS rename and bookmark rename actions.
     */
    MAIN_MENU_DOCUMENT_EDIT_VALUE(DOCUMENT, "Edit value", "F2"),
    MAIN_MENU_DOCUMENT_ADD_FIELD(DOCUMENT, "Add field"),
    MAIN_MENU_DOCUMENT_RENAME_FIELD(DOCUMENT, "Rename field"),
    MAIN_MENU_DOCUMENT_REMOVE_FIELD(DOCUMENT, "Remove field", "M2+DEL"),
    MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT(DOCUMENT, "Delete document", "DEL"),
    MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS(DOCUMENT, "Delete documents", "DEL"),
    MAIN_MENU_INDEX_EDIT(INDEX, "Edit index"),
    MAIN_MENU_INDEX_COPY(INDEX, "Copy indexes", "M1+C"),
    MAIN_MENU_INDEX_DROP(INDEX, "Drop index", "DEL"),
    MAIN_MENU_GRIDFS_VIEW_FILE(GRIDFS, "View file"),
    MAIN_MENU_GRIDFS_ADD_FILE(GRIDFS, "Add file"),
    MAIN_MENU_GRIDFS_SAVE_FILE(GRIDFS, "Save file"),
    MAIN_MENU_GRIDFS_RENAME_FILE(GRIDFS, "Rename file", "F2"),
    MAIN_MENU_GRIDFS_EDIT_META_DATA(GRIDFS, "Edit metadata"),
    MAIN_MENU_GRIDFS_REMOVE_FILE(GRIDFS, "Delete file", "DEL"),
    MAIN_MENU_GRIDFS_COPY(GRIDFS, "Copy buckets", "M1+C"),
    MAIN_MENU_GRIDFS_DROP(GRIDFS, "Drop bucket", "DEL"),
    /**
     * "F5" is also the default of INTELLISHELL_RUN_SCRIPT and AGGREGATION_RUN_PIPELINE.
     */
    CONNECTION_TREE_REFRESH_SELECTED_ITEM(CONNECTION_TREE, "Refresh selected item", "F5"),
    CONNECTION_TREE_REFRESH_ALL(CONNECTION_TREE, "Refresh all", "M2+F5"),
    CONNECTION_TREE_COPY_NAME(CONNECTION_TREE, "Copy name", "M1+M2+C"),
    CONNECTION_TREE_DISCONNECT(CONNECTION_TREE, "Disconnect", "M1+M2+D"),
    /**
     * The nine quick-connect actions differ only in the digit of their default.
     */
    QUICK_CONNECT_1(QUICK_CONNECT, "Quick connect 1", "M1+M3+1"),
    QUICK_CONNECT_2(QUICK_CONNECT, "Quick connect 2", "M1+M3+2"),
    QUICK_CONNECT_3(QUICK_CONNECT, "Quick connect 3", "M1+M3+3"),
    QUICK_CONNECT_4(QUICK_CONNECT, "Quick connect 4", "M1+M3+4"),
    QUICK_CONNECT_5(QUICK_CONNECT, "Quick connect 5", "M1+M3+5"),
    QUICK_CONNECT_6(QUICK_CONNECT, "Quick connect 6", "M1+M3+6"),
    QUICK_CONNECT_7(QUICK_CONNECT, "Quick connect 7", "M1+M3+7"),
    QUICK_CONNECT_8(QUICK_CONNECT, "Quick connect 8", "M1+M3+8"),
    QUICK_CONNECT_9(QUICK_CONNECT, "Quick connect 9", "M1+M3+9"),
    CODE_EDITORS_COPY(CODE_EDITORS, "Copy", "M1+C"),
    CODE_EDITORS_CUT(CODE_EDITORS, "Cut", "M1+X"),
    CODE_EDITORS_PASTE(CODE_EDITORS, "Paste", "M1+V"),
    /**
     * "M1+ENTER" is shared with the IntelliShell and SQL "run selection or statement at cursor"
     * actions.
     */
    COLLECTION_RUN_QUERY(COLLECTION_TAB, "Run query", "M1+ENTER"),
    FIND_REPLACE_OPEN_FIND(FIND_REPLACE, "Find", "M1+F"),
    INTELLISHELL_RUN_SCRIPT(INTELLISHELL, "Run entire script", "F5"),
    INTELLISHELL_RUN_STATEMENT_AT_CURSOR(INTELLISHELL, "Run statement at cursor", "F6"),
    INTELLISHELL_RUN_SELECTION(INTELLISHELL, "Run selection", "F7"),
    INTELLISHELL_RUN_SELECTION_OR_SCRIPT(INTELLISHELL, "Run selection or entire script", "M1+M2+ENTER"),
    INTELLISHELL_RUN_SELECTION_OR_STATEMENT_AT_CURSOR(INTELLISHELL, "Run selection or statement at cursor", "M1+ENTER"),
    /**
     * Same default as SQL_NEW_SCRIPT, in a different category.
     */
    INTELLISHELL_NEW_SCRIPT(INTELLISHELL, "New script", "M1+M2+T"),
    INTELLISHELL_CLEAR_RESULT_VIEW(INTELLISHELL, "Clear result view", "M1+M2+X"),
    INTELLISHELL_SWITCH_TERMINAL_SCRIPT(INTELLISHELL, "Switch between terminal and script", "M3+T"),
    INTELLISHELL_TOGGLE_QUERY_ASSIST(INTELLISHELL, "Toggle query assist", "M1+M2+Q"),
    SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR(SQL, "Run selection or statement at cursor", "M1+ENTER"),
    SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR(SQL, "Explain selection or statement at cursor", "M1+M2+E"),
    SQL_NEW_SCRIPT(SQL, "New query", "M1+M2+T"),
    AGGREGATION_RUN_PIPELINE(AGGREGATION, "Run full pipeline", "F5"),
    AGGREGATION_ADD_NEW_STAGE(AGGREGATION, "Add new stage", "M1+M2+A"),
    AGGREGATION_MOVE_STAGE_UP(AGGREGATION, "Move stage up", "M3+ARROW_UP"),
    AGGREGATION_MOVE_STAGE_DOWN(AGGREGATION, "Move stage down", "M3+ARROW_DOWN"),
    AGGREGATION_SHOW_INPUT_TO_STAGE(AGGREGATION, "Show input to stage"),
    AGGREGATION_SHOW_OUTPUT_FROM_STAGE(AGGREGATION, "Show output from stage"),
    BOOKMARK_NEW_QUERY(SAVED_QUERIES, "New query", "M1+N"),
    BOOKMARK_NEW_FOLDER(SAVED_QUERIES, "New folder", "M1+M2+N"),
    BOOKMARK_OPEN_QUERY(SAVED_QUERIES, "Open query", "ENTER"),
    /**
     * Same default as GENERAL_EDIT_ITEM.
     */
    BOOKMARK_EDIT_QUERY(SAVED_QUERIES, "Quick edit query", "M1+E"),
    BOOKMARK_RENAME(SAVED_QUERIES, "Rename", "F2"),
    /**
     * Same default as EXPORT_CLONE_UNIT.
     */
    BOOKMARK_DUPLICATE(SAVED_QUERIES, "Duplicate", "M1+D"),
    BOOKMARK_DELETE(SAVED_QUERIES, "Delete", "DEL"),
    EXPORT_CLONE_UNIT(EXPORT, "Clone export unit", "M1+D"),
    /**
     * The boolean argument picks the second constructor, so this is the only constant here marked
     * hidden.
     */
    SESSION_RESTORE_CANCEL(SESSION, "Cancel session restore", true, "ESC");

    private final ActionCategory category;
    private final String description;
    private final boolean hidden;
    /**
     * Unmodifiable, so callers cannot change an action's defaults.
     */
    private final List<KeyStroke> defaults;

    /**
     * Used by all constants without a boolean argument; they are never hidden.
     */
    Action2(ActionCategory category, String description, String... defaults) {
        this(category, description, false, defaults);
    }

    Action2(ActionCategory category, String description, boolean hidden, String... defaults) {
        this.category = category;
        this.description = description;
        this.hidden = hidden;
        // Parsed eagerly; a string that KeyStroke.parse cannot handle surfaces when the enum is
        // first loaded.
        this.defaults = Arrays.stream(defaults).map(KeyStroke::parse).collect(Collectors.toUnmodifiableList());
    }

    public ActionCategory getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    /** Hidden actions are left out of the keymap page. */
    public boolean isHidden() {
        // Only the flag is kept here; the keymap page decides what to do with it.
        return hidden;
    }

    public List<KeyStroke> getDefaultKeyStrokes() {
        return defaults;
    }

    /** The key strokes in the current keymap. */
    public List<KeyStroke> getKeyStrokes() {
        // Read anew on every call, nothing is cached here.
        return KeymapManager.getInstance().getShortcuts(this);
    }

    public boolean matches(int keyCode, int stateMask) {
        // True if any current stroke matches the key code and modifier mask; an action without
        // strokes never matches.
        return getKeyStrokes().stream().anyMatch(k -> k.matches(keyCode, stateMask));
    }

    /** The SWT accelerator of the first key stroke, or 0 without one. */
    public int getFirstAccelerator() {
        List<KeyStroke> strokes = getKeyStrokes();
        // Only the first stroke counts; an action with two strokes exposes only the first as its
        // accelerator.
        return strokes.isEmpty() ? 0 : strokes.get(0).getAccelerator();
    }

    /** The first key stroke as shown to the user, or "" without one. */
    public String formatFirstKeyCombination() {
        List<KeyStroke> strokes = getKeyStrokes();
        // Uses the same first stroke as getFirstAccelerator, so the label and accelerator stay in
        // step.
        return strokes.isEmpty() ? "" : strokes.get(0).getLabel();
    }

    /** The actions of the category and of the categories below it. */
    public static List<Action2> actionsInCategory(ActionCategory category) {
        List<Action2> actions = new ArrayList<>();
        for (Action2 action : values()) {
            // An action is included when the given category appears anywhere in its own category's
            // path.
            if (action.category.getPath().contains(category)) {
                actions.add(action);
            }
        }
        // A new list on each call, in declaration order, e.g. INTELLISHELL_RUN_SCRIPT before
        // INTELLISHELL_TOGGLE_QUERY_ASSIST.
        return actions;
    }
}
