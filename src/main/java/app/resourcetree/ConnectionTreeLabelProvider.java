/*
 * Supplies the tree's label text, icon and font: any TreeNode shows its name and the icon for its
 * image type, root nodes get the dialog title font, and other objects fall back to the JFace
 * defaults.
 */
package app.resourcetree;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.icons.IconLoader;

public class ConnectionTreeLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object object) {
        if (object instanceof TreeNode node){
            return node.getName();
        }
        return super.getText(object);
    }

    @Override
    public org.eclipse.swt.graphics.Image getImage(Object object) {
        if (object instanceof TreeNode node) {
            return IconLoader.load(node.getImageType());
        }
        return super.getImage(object);
    }

    @Override
    public Font getFont(Object element) {
        // Only roots get the larger font; super returns null, which keeps the viewer's default
        // font.
        if (element instanceof ConnectionRootNode)
            return FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, WidgetUtils.getDisplay());
        return super.getFont(element);
    }
}
