/*
 * Supplies the single name column with each TreeNode's name and an icon loaded for its image type;
 * any other element gets null text and a null image.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import app.resourcetree.TreeNode;
import t3.utils.gui.icons.IconLoader;

class QueryLabelProvider extends ColumnLabelProvider {
    final QueryTreePanel panel;

    QueryLabelProvider(QueryTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof TreeNode) {
            return ((TreeNode)element).getName();
        }
        return null;
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof TreeNode) {
            // The icon is requested from IconLoader on each call, keyed by the node's image type.
            return IconLoader.load(((TreeNode)element).getImageType());
        }
        return null;
    }
}
