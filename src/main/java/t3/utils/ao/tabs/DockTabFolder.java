package t3.utils.ao.tabs;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A tab folder of a {@link TabManager}, holding {@link DTabItem}s. While a tab is dragged over it,
 * it marks the position where the tab would be inserted.
 */
public class DockTabFolder extends CTabFolder {

    private final TabManager owner;
    private boolean dragging;
    private int dropIndex = -1;

    public DockTabFolder(final TabManager owner, final Composite parent) {
        super(parent, SWT.BORDER);
        this.owner = owner;
        setMinimumCharacters(10);
        owner.getDragListener().attach(this);
        addPaintListener(e -> {
            if (dropIndex >= 0) {
                final int x = dropIndex < getItemCount() ? getItem(dropIndex).getBounds().x
                        : getItemCount() == 0 ? 0 : right(getItem(getItemCount() - 1).getBounds());
                e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
                e.gc.fillRectangle(Math.max(0, x - 1), 0, 3, getTabHeight());
            }
        });
    }

    @Override
    protected void checkSubclass() {
        // subclassing is intended
    }

    public TabManager getOwner() {
        return owner;
    }

    public DTabItem[] getTabs() {
        return Arrays.stream(getItems()).map(DTabItem.class::cast).toArray(DTabItem[]::new);
    }

    public DTabItem getSelectedTab() {
        return (DTabItem) getSelection();
    }

    /** The content of the selected tab, or null. */
    public TabContent getActiveContent() {
        final DTabItem tab = getSelectedTab();
        return tab == null ? null : tab.getTabControl();
    }

    /** The tab at a point of the folder, or null. */
    public DTabItem getTabAt(final Point point) {
        return (DTabItem) getItem(point);
    }

    /** The folder's top left corner in display coordinates. */
    public Point getDisplayLocation() {
        return toDisplay(0, 0);
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(final boolean dragging) {
        this.dragging = dragging;
    }

    /** Marks where a tab dropped at the point (folder coordinates) would go, and returns that index. */
    public int updateDropTarget(final Point point) {
        int index = getItemCount();
        for (int i = 0; i < getItemCount(); i++) {
            final Rectangle bounds = getItem(i).getBounds();
            if (point.x < bounds.x + bounds.width / 2) {
                index = i;
                break;
            }
        }
        if (index != dropIndex) {
            dropIndex = index;
            redraw();
        }
        return index;
    }

    public void clearDropTarget() {
        dropIndex = -1;
        if (!isDisposed()) {
            redraw();
        }
    }

    private static int right(final Rectangle r) {
        return r.x + r.width;
    }
}
