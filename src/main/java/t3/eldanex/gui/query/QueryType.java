/*
 * Kinds of query resources, each pairing a display description with the icon shown for it;
 * COLLECTION is the default kind.
 */
package t3.eldanex.gui.query;

import t3.utils.gui.icons.IconName;

public enum QueryType {

    COLLECTION("Collection query", IconName.LargeQueryBookmark),
    SCRIPT("IntelliShell script", IconName.GlobalToolBarIntelliShell),
    SQL("SQL query", IconName.LargeSQLBookmark),
    AGGREGATION("Aggregation query", IconName.GlobalToolBarAggregation),
    FOLDER("Query folder", IconName.ResourceInfoPaneFolder);

    public static QueryType DEFAULT = COLLECTION;

    /**
     * Both fields are set only by the constructor from each constant's declaration and are read
     * through the getters.
     */
    private String description;
    private IconName iconType;

    private QueryType(String description, IconName iconType) {
        this.description = description;
        this.iconType = iconType;
    }

    public String getDescription() {
        return description;
    }

    public IconName getIconType() {
        return this.iconType;
    }

}
