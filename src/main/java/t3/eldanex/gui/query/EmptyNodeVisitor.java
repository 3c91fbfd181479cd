/*
 * Node visitor in which every visit overload does nothing, covering local resources, the folder
 * kinds, both connection kinds, saved items and plain resource nodes. Visiting any node with it
 * therefore has no effect. It keeps the MenuBuilder passed to its constructor in a package-visible
 * field.
 */
package t3.eldanex.gui.query;

import app.resourcetree.LocalResourcesNode;
import app.resourcetree.TeamFolderNode;
import app.resourcetree.MongoFolderNode;
import app.resourcetree.SqlFolderNode;
import app.resourcetree.TaskFolderNode;
import app.resourcetree.BookmarkFolderNode;
import app.resourcetree.MongoConnectionNode;
import app.resourcetree.SqlConnectionNode;
import app.resourcetree.SavedItemNode;
import app.resourcetree.ResourceNode;
import app.resourcetree.NodeVisitor;

class EmptyNodeVisitor implements NodeVisitor
{
	final MenuBuilder menuBuilder;

    EmptyNodeVisitor(MenuBuilder menuBuilder)
    {
        this.menuBuilder = menuBuilder;
    }

	@Override public void visit(LocalResourcesNode localResources){}

	@Override public void visit(TeamFolderNode teamFolder) { }

	@Override public void visit(MongoFolderNode mongoFolder) { }

	@Override public void visit(SqlFolderNode sqlFolder) { }

	@Override public void visit(TaskFolderNode taskFolder) { }

	@Override public void visit(BookmarkFolderNode bookmarkFolder) { }

	@Override public void visit(MongoConnectionNode mongoConnection) { }

	@Override public void visit(SqlConnectionNode sqlConnection){ }

	@Override public void visit(SavedItemNode savedItem) { }

	/**
	 * Overload for the general ResourceNode type, also empty.
	 */
	@Override public void visit(ResourceNode resourceNode){ }
}
