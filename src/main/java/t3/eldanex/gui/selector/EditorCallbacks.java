package t3.eldanex.gui.selector;

import java.util.List;

import app.eldanex.gui.ToolbarEditor;
import app.utils.connman.Connection3;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DatabaseNode;

/**
 * An editor working on a collection chosen in its CollectionEditor: the window tells it of
 * changes to that collection, and asks it to show the collection or take a pipeline.
 */
public interface EditorCallbacks {

    ToolbarEditor getEditor();

    void setPipelineStages(List stages);

    /** Asks whether the editor may switch to the connection; 1 when the user agrees. */
    int confirmEdit(Connection3 connection, String parentId);

    void onCollectionRenamed(Connection3 connection, DatabaseNode database, CollectionNode collection, String newName);

    void onCollectionChanged(Connection3 connection, String database, String collection);

    /** Selects the editor's collection in the connection tree. */
    void openInTree();
}
