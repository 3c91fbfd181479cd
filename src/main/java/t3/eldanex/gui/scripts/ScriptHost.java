package t3.eldanex.gui.scripts;

import app.utils.connman.Connection3;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;

/**
 * A tab that runs a script or query against a connection's collection.
 */
public interface ScriptHost {

    /** Runs the query again. */
    void refresh();

    /** False when the tab must stay open, e.g. while its results can't be dropped. */
    boolean canClose();

    /** Opens the tab's collection. */
    void openInConnection();

    /** A collection of the connection was renamed. */
    void onQueryRenamed(Connection3 connection, DatabaseNode database, NamedItem item, String newName);
}
