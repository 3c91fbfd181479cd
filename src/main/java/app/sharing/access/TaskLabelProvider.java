/*
 * Draws the "Connection mapping" cell of the sharing tree for tasks. For each TreeNode it takes
 * the CopyMode that the owning ShareTreeComposite resolves, inheriting from ancestors when the
 * node has none stored, and renders that mode's task display text. The text is centred vertically,
 * with the composite's expand icon placed against the right edge of the cell.
 */
package app.sharing.access;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import app.resourcetree.TreeNode;
import t3.utils.Platform;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme2;

class TaskLabelProvider extends DelegatingStyledCellLabelProvider {

    final ShareTreeComposite sharingTree;

    TaskLabelProvider(ShareTreeComposite mapTree, IStyledLabelProvider labelProvider) {
        super(labelProvider);
        this.sharingTree = mapTree;
    }

    @Override
    protected void paint(Event event, Object element) {
        if (element instanceof TreeNode) { // draw the mode text and a drop-down icon for tree nodes
            // Text starts one scaled pixel left of the cell on Linux, and three scaled pixels
            // right of it on other platforms.
            int xOffset = Platform.isLinux() ? -WidgetUtils.scale(1) : WidgetUtils.scale(3);

            String imageText = getStyledText(element).getString();
            Rectangle bounds = sharingTree.expandIcon.getBounds();
            // Vertical pad centres text and icon, clamped at 0. A 20-pixel row with a 16-pixel
            // icon gives 2.
            int vertPad = Math.max(0, (event.height - bounds.height) / 2);
            event.gc.drawText(imageText, event.x + xOffset, event.y + vertPad, true);

            // Clipping width plus event.x, minus the icon width, right-aligns the icon. For
            // example, x 50, width 100, icon 16 gives 134.
            int iconX = event.gc.getClipping().width;
            iconX = (event.x + iconX) - bounds.width;
            event.gc.drawImage(sharingTree.expandIcon, iconX, event.y + vertPad);

            // Light gray is chosen for selected rows except on Windows with a light theme. All
            // other cases get the system dark gray.
            if ((event.detail & SWT.SELECTED) != 0
                    && (!Platform.isWindows() || Theme2.INSTANCE.isDark())) {
                event.gc.setForeground(ColorUtils.rgb(193, 192, 192));
            } else {
                event.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
            }
        } else {
            super.measure(event, element);
        }
    }

    @Override
    protected StyledString getStyledText(Object element) {
        CopyMode columnMode = null;
        if (element instanceof TreeNode) {
            TreeNode curNode = (TreeNode) element;
            columnMode = sharingTree.resolveCopyState(curNode);
        }
        // A null mode arises only for non-TreeNode elements, which get empty text. The leading
        // space pads the task text from the cell edge.
        return columnMode != null
                ? new StyledString(" " + columnMode.getTaskDisplayString())
                : new StyledString("");
    }

}
