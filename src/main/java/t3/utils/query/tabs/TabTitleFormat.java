/*
 * Builds tab titles by putting the tab's capitalized noun into a pattern; for example, BOOKMARK
 * with INTELLI_SHELL puts the script noun into "%s browser".
 */
package t3.utils.query.tabs;

public enum TabTitleFormat {
    HISTORY("%s history"),
    BOOKMARK("%s browser");

    private final String tabTitle;

    TabTitleFormat(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public String getTabTitle(QueryManagerTab queryType) {
        return String.format(tabTitle, QueryManagerTab.getQueryType(queryType).capitalized());
    }
}
