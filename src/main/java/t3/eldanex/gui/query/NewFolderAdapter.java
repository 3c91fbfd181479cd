/*
 * Toolbar handler for New folder: prompts for a folder under the focused tree node, then refreshes
 * the tree for the new folder.
 */
package t3.eldanex.gui.query;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import app.resourcetree.TreeNode;

class NewFolderAdapter extends SelectionAdapter
{
    final BookmarkTab tab;

    NewFolderAdapter(BookmarkTab tab)
    {this.tab = tab;}

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if ( tab.treePanel == null )
            return;

        TreeNode item = tab.treePanel.getFocusItem();
        // A holder the callback can write to, since a lambda cannot assign a local variable.
        AtomicReference<FolderBookmark> newfolder = new AtomicReference<>();

        if (item != null)
        {
            tab.treePanel.expandToItem(item);
            BookmarkManager.promptNewFolder(item, AppWindow.getInstance().getShell(), (aBoolean, folder) -> {

                if (aBoolean)
                    newfolder.set(folder);

            });
        }
        // Read straight after promptNewFolder returns, so a folder is seen only if the callback
        // ran before that return and reported true.
        if (newfolder.get() != null)
        {
            tab.treePanel.refreshQuery(newfolder.get());
        }

    }
}
