package t3.utils.docking;

import app.utils.connman.Connection3;

/**
 * Tab content bound to a namespace that follows when that namespace is renamed.
 */
public interface DockableContent {

    void onNamespaceChanged(Connection3 connection, String databaseName, String targetName);
}
