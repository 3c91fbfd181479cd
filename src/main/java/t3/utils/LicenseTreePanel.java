/*
 * Shows a flat list of ImageItems in a single-column, owner-drawn tree. The constructor wires a
 * content provider that takes an array as input and reports no children. It also sets a label
 * provider that measures, erases and paints each row as image, name and second line. Subclasses
 * change row colours and font through three hooks that return null by default, and may add columns
 * through the shared column layout.
 */
package t3.utils;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

/**
 * A one-level tree of ImageItems (the input is an array of them). Each row shows the item's image,
 * its name and, below the name, its second line. Subclasses add columns and may change the colours
 * and font of a row.
 */
public class LicenseTreePanel extends Composite {

    /**
     * Gap in pixels kept above and below each row's content and after the image.
     */
    private static final int PAD = 4;

    protected final TreeViewer treeViewer;
    protected final TreeColumnLayout columnLayout = new TreeColumnLayout();
    protected final TreeViewerColumn mainColumn;

    public LicenseTreePanel(Composite parent) {
        super(parent, SWT.NONE);
        // Fills the parent only when the parent uses a GridLayout, since GridData applies only
        // there.
        if (parent.getLayout() instanceof GridLayout) {
            setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        setLayout(columnLayout);
        // SWT.SINGLE allows one selected row; FULL_SELECTION highlights the whole row across
        // columns.
        treeViewer = new TreeViewer(new Tree(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL));
        treeViewer.setContentProvider(new ItemContentProvider());
        mainColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        // A weight of 100 is this column's share against any columns subclasses add; on its own it
        // takes the full width.
        columnLayout.setColumnData(mainColumn.getColumn(), new ColumnWeightData(100));
        mainColumn.setLabelProvider(new ItemLabelProvider());
    }

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    public void addSelectionListener(ISelectionChangedListener listener) {
        treeViewer.addSelectionChangedListener(listener);
    }

    public void selectIndex(int index) {
        Tree tree = treeViewer.getTree();
        // Out-of-range indexes, including 0 on an empty tree, are ignored.
        if (index >= 0 && index < tree.getItemCount()) {
            selectItem(tree.getItem(index).getData());
        }
    }

    public void selectItem(Object item) {
        // The true argument scrolls the selected item into view.
        treeViewer.setSelection(new StructuredSelection(item), true);
    }

    public void selectFirst() {
        selectIndex(0);
    }

    /** Text colour of a row; null for the tree's own. */
    protected Color getItemForeground(Object element) {
        return null;
    }

    /** Background of a row; null for the tree's own. */
    protected Color getItemBackground(Object element) {
        return null;
    }

    /** Font of a row's second line; null for the tree's own. */
    protected Font getItemFont(Object element) {
        return null;
    }

    private static final class ItemContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // Any input other than an Object[] shows an empty tree.
            return input instanceof Object[] ? (Object[]) input : new Object[0];
        }

        @Override
        public Object[] getChildren(Object element) {
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return false;
        }
    }

    private final class ItemLabelProvider extends OwnerDrawLabelProvider {
        @Override
        protected void measure(Event event, Object element) {
            // Row height is the taller of the image and two text lines, plus PAD above and below:
            // a 16-pixel image with a 15-pixel font gives max(16, 30) + 8 = 38.
            int imageHeight = ((ImageItem) element).getImage() == null ? 0 : ((ImageItem) element).getImage().getBounds().height;
            event.height = Math.max(imageHeight, 2 * event.gc.getFontMetrics().getHeight()) + 2 * PAD;
        }

        @Override
        protected void erase(Event event, Object element) {
            Color background = getItemBackground(element);
            // A custom background is skipped on selected rows so the selection highlight stays
            // visible.
            if (background != null && (event.detail & SWT.SELECTED) == 0) {
                event.gc.setBackground(background);
                event.gc.fillRectangle(event.getBounds());
            }
            // Clearing FOREGROUND stops the default label drawing, so paint alone draws the text.
            event.detail &= ~SWT.FOREGROUND;
        }

        @Override
        protected void paint(Event event, Object element) {
            ImageItem item = (ImageItem) element;
            GC gc = event.gc;
            int x = event.x + PAD;
            Image image = item.getImage();
            if (image != null) {
                gc.drawImage(image, x, event.y + PAD);
                x += image.getBounds().width + PAD;
            }
            Color foreground = getItemForeground(element);
            // As with the background, the custom text colour is skipped on selected rows.
            if (foreground != null && (event.detail & SWT.SELECTED) == 0) {
                gc.setForeground(foreground);
            }
            // Measured before the font changes, so the second line sits one first-line height
            // below the name.
            int lineHeight = gc.getFontMetrics().getHeight();
            gc.drawText(item.getName() == null ? "" : item.getName(), x, event.y + PAD, true);
            Font font = getItemFont(element);
            if (font != null) {
                gc.setFont(font);
            }
            // A null name or second line is drawn as empty text, and the text is drawn
            // transparently over the erased background.
            gc.drawText(item.getEmail() == null ? "" : item.getEmail(), x, event.y + PAD + lineHeight, true);
        }
    }
}
