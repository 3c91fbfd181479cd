/*
 * Label provider for the name column: tree nodes show their own name and icon, connection roots
 * also get a title font, and any other element falls back to the JFace defaults.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import app.resourcetree.ConnectionRootNode;
import app.resourcetree.TreeNode;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.icons.IconLoader;

class NameLabelProvider extends ColumnLabelProvider {

    final QueryTreePanel2 owner;

    NameLabelProvider(QueryTreePanel2 owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof TreeNode) {
            return ((TreeNode) element).getName();
        } else {
            return super.getText(element);
        }
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof TreeNode) {
            // The node names its image type and IconLoader turns that name into the image to draw.
            return IconLoader.load(((TreeNode) element).getImageType());
        }

        return super.getImage(element);
    }

    @Override
    public Font getFont(Object element) {
        // ConnectionRootNode rows use the dialog title font fetched for the current display; every
        // other row keeps the default font.
        if (element instanceof ConnectionRootNode) {
            return FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, WidgetUtils.getDisplay());
        }

        return super.getFont(element);
    }

}
