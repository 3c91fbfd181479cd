/*
 * Receives one callback per node kind. TreeNode.accept tests the node's runtime type and calls the
 * matching overload, so menu and double-click handlers need no casts.
 */
package app.resourcetree;

public interface NodeVisitor {

	public void visit(LocalResourcesNode t);
	public void visit(TeamFolderNode teamFolderNode);
	public void visit(MongoFolderNode mongoFolderNode);
	public void visit(SqlFolderNode sqlFolderNode);
	public void visit(TaskFolderNode taskFolderNode);
	public void visit(BookmarkFolderNode bookmarkFolderNode);
	public void visit(MongoConnectionNode mongoConnectionNode);
	public void visit(SqlConnectionNode sqlConnectionNode);
	public void visit(SavedItemNode savedItemNode);
	public void visit(ResourceNode resourceNode);
}
