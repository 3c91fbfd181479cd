/*
 * Fixed table of the global tool bar's entries: each constant carries three strings set once by
 * its constructor and read back through the getters, and nothing in the type changes after class
 * loading.
 */
package t3.utils;

/**
 * The items of the global tool bar: the id used when a click is logged, the label and the tooltip.
 */
public enum ToolItemKind {
    /**
     * Each id is its constant's name in lower case, for example VALUE_SEARCH gives value_search
     * and GO_TO_FREE gives go_to_free, while labels and tooltips are free text.
     */
    CONNECT("connect", "Connect", "Open the connection manager"),
    COLLECTION("collection", "Collection", "Open the selected collection"),
    INTELLISHELL("intellishell", "IntelliShell", "Open a shell on the selected database"),
    SQL("sql", "SQL", "Query the selected collection with SQL"),
    AGGREGATE("aggregate", "Aggregate", "Build an aggregation pipeline on the selected collection"),
    MAPREDUCE("mapreduce", "Map-Reduce", "Write and run a map-reduce job on the selected collection"),
    VALUE_SEARCH("value_search", "Search", "Search for values across databases and collections"),
    COMPARE("compare", "Compare", "Compare and sync two collections"),
    SCHEMA("schema", "Schema", "Analyse the schema of the selected collection"),
    RESCHEMA("reschema", "Reschema", "Restructure documents into new collections"),
    TASKS("tasks", "Tasks", "Show the saved and scheduled tasks"),
    EXPORT("export", "Export", "Export data from the selected item"),
    IMPORT("import", "Import", "Import data into the selected item"),
    DATAMASKING("datamasking", "Data Masking", "Mask the data of the selected collection"),
    SQLMIGRATION("sqlmigration", "SQL Migration", "Migrate data between SQL databases and MongoDB"),
    /**
     * The arrow in these two labels is a non-ASCII character, so the source file has to be
     * compiled with an encoding that keeps it.
     */
    SQLTOMONGO("sqltomongo", "SQL → MongoDB", "Migrate SQL tables into MongoDB collections"),
    MONGOTOSQL("mongotosql", "MongoDB → SQL", "Migrate MongoDB collections into SQL tables"),
    USERS("users", "Users", "Manage the users of the selected database"),
    ROLES("roles", "Roles", "Manage the roles of the selected database"),
    FEEDBACK("feedback", "Feedback", "Send us your feedback"),
    DISABLE_TRIAL("disable_trial", "Disable trial", "End the trial and use the free edition"),
    GO_TO_FREE("go_to_free", "Go to Free", "Switch to the free edition"),
    RESUME_TRIAL("resume_trial", "Resume trial", "Resume the paused trial"),
    WANT_MORE("want_more", "Want more?", "See what the other editions offer");

    /**
     * The id is a string of its own rather than the constant name, so renaming a constant leaves
     * the id, and any value built from it, unchanged.
     */
    private final String id;
    private final String name;
    private final String toolTipText;

    ToolItemKind(String id, String name, String toolTipText) {
        this.id = id;
        this.name = name;
        this.toolTipText = toolTipText;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToolTipText() {
        return toolTipText;
    }
}
