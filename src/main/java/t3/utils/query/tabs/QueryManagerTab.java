/*
 * Lists the query-manager tabs, each with the title of its manager tab and a short tab name, and
 * maps a tab to an ordinal lookup and to the nouns used in messages.
 */
package t3.utils.query.tabs;

import t3.utils.NounPair;

public enum QueryManagerTab {
    COLLECTION_TAB(
            "Query history and query browser",
            "Collection"),
    INTELLI_SHELL(
            "Script history and script browser",
            "IntelliShell"),
    SQL_TAB(
            "Query history and query browser",
            "SQL"),
    AGGREGATION_EDITOR(
            "Query history and query browser",
            "Aggregate"),
    BOOKMARK_MANAGER(
            "Bookmark Manager",
            "Query Manager"),
    MY_RESOURCES(
            "My resources",
            "My queries"),
    SAVE_QUERY(
            "Save Query",
            "Save Query");

    private final String managerTabTitle;
    private final String tabName;

    QueryManagerTab(String managerTabTitle, String tabName) {
        this.managerTabTitle = managerTabTitle;
        this.tabName = tabName;
    }

    public String getManagerTabTitle() {
        return managerTabTitle;
    }

    public String getTabName() {
        return tabName;
    }

    /**
     * Returns null instead of throwing for an ordinal outside 0 to values().length - 1; with seven
     * constants, both -1 and 7 give null.
     */
    public static QueryManagerTab fromOrdinal(int ordinal) {
        QueryManagerTab[] values = QueryManagerTab.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /**
     * Accepts any object, and only INTELLI_SHELL itself gives script/scripts. A null, any other
     * tab, or a string spelling that name all give query/queries.
     */
    public static NounPair getQueryType(Object currentTabName) {
        return INTELLI_SHELL.equals(currentTabName)
                ? new NounPair("script", "scripts")
                : new NounPair("query", "queries");
    }

}
