package t3.utils.ui.tabs;

import app.utils.connman.Connection3;

/**
 * Tab content that works on one collection: the window takes its namespace as the target of
 * collection commands while the tab is active.
 */
public interface CollectionContext {

    Connection3 getServer();

    String getDatabaseName();

    String getCollectionName();
}
