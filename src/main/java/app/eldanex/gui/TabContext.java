/*
 * Bundles what a tab factory needs: the owning manager, the freshly added tab item, the folder
 * that holds it and the saved item being opened.
 */
package app.eldanex.gui;

import app.schedule.SavedItem;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;

/**
 * Passed to individual tab constructors to aid in their creation.
 */
class TabContext {

    final DockTabFolder container;
    final DTabItem tabItem;
    final SavedItem source;
    final TabManager owner;

    public TabContext(TabManager owner, DTabItem tabItem, DockTabFolder container, SavedItem source) {
        this.owner = owner;
        this.tabItem = tabItem;
        this.container = container;
        this.source = source;
    }
}
