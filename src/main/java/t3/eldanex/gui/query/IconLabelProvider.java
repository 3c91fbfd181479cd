/*
 * Column label provider that shows no text and draws a fixed slider-dot icon only on ResourceNode
 * rows.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import app.resourcetree.ResourceNode;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

class IconLabelProvider extends ColumnLabelProvider {

    final QueryTreePanel2 owner;

    IconLabelProvider(QueryTreePanel2 owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        return "";
    }

    @Override
    public Image getImage(Object element) {
        // Any row that is not a ResourceNode gets null, so no icon is drawn for it.
        if (element instanceof ResourceNode) {
            return IconLoader.load(IconName.SliderDotEnabled);
        } else {
            return null;
        }
    }

}
