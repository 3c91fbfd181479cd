/*
 * Turns mouse presses, moves and releases on tab folders into tab drag-and-drop. A left press
 * records the start point and captures the mouse. Moving past a small threshold locks in the
 * closable tab under that point; each later move looks for a folder under the cursor and either
 * marks an insertion spot on it or remembers a screen point. On release the TabManager moves the
 * tab into the target folder or detaches it at that point, and the source item is then closed.
 * reset() clears the drag fields after a finished or abandoned gesture, and dispose() frees the
 * cursors cached per Display.
 */
package t3.utils.ao.tabs;

import java.util.Collection;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Listener that lets tabs be dragged between tab folders.
 */
public final class TabDragListener implements Listener {
    
    /** The Constant DRAG_THRESHOLD. */
    private static final int DRAG_THRESHOLD = 10;
    
    /** The manager. */
    private final TabManager owner;
    
    /** The drag start. */
    private Point dragStart;
    
    /** The dragging. */
    private boolean dragging;
    
    /** The drag source fld. */
    private DockTabFolder dragSource;
    
    /** The drop target fld. */
    private DockTabFolder dropTarget;
    
    /** The drop point. */
    private Point dropPoint;
    
    /** The source index. */
    private int sourceIndex;
    
    /** The item index. */
    private int itemIndex;
    
    /** The insert index. */
    private int insertIndex;
    
    /** The cursor cache. */
    private HashMap cursorCache = new HashMap();

    /** The window the cursor is currently over. */
    private Shell activeShell = null;

    /**
     * Instantiates a new tab drag listener.
     *
     * @param owner the owner
     */
    public TabDragListener(TabManager owner) {
        this.owner = owner;
    }

    /**
     * Handle event.
     *
     * @param event the event
     */
    @Override
    public void handleEvent(Event event) {
        // attach() registers only MouseDown, MouseMove and MouseUp, so no other event type arrives
        // here.
        if (event.type == SWT.MouseDown) {
            if (event.button == 1) {
                // A left press accepted by startDrag only arms the gesture; any other press, or a
                // refused one, falls through to reset().
                if (startDrag(event)) {
                    return;
                }
            }
            reset();
        } else if (event.type == SWT.MouseMove) {
            // A move counts only while stateMask has a button or modifier bit set and a press
            // point is recorded; plain hovering clears the state.
            if (event.stateMask != 0 && dragStart != null) {
                updateDrag(event);
            } else {
                reset();
            }
        } else if (event.type == SWT.MouseUp) {
            if (event.button == 1) {
                finishDrag(event);
            } else {
                reset();
            }
        }
    }

    /**
     * Reset.
     */
    private void reset() {
        // The source folder may already be disposed, so cursor and capture are restored only while
        // it is alive; its dragging flag and the field are cleared either way.
        if (dragSource != null) {
            if (!dragSource.isDisposed()) {
                dragSource.setCursor(null);
                dragSource.setCapture(false);
            }
            dragSource.setDragging(false);
            dragSource = null;
        }
        if (dropTarget != null) {
            dropTarget.clearDropTarget();
            dropTarget = null;
        }
        dropPoint = null;
        dragStart = null;
        dragging = false;
        // -1 marks the indices as unset until updateDrag picks a tab.
        sourceIndex = -1;
        itemIndex = -1;
        insertIndex = -1;
        activeShell = null;
    }

    /**
     * Attach.
     *
     * @param folder the folder
     */
    public void attach(DockTabFolder folder) {
        folder.addListener(SWT.MouseDown, this);
        folder.addListener(SWT.MouseMove, this);
        folder.addListener(SWT.MouseUp, this);
    }

    /**
     * Start drag.
     *
     * @param event the event
     * @return true, if successful
     */
    private boolean startDrag(Event event) {
        // Refuses a press while this folder is already dragging or another folder is the source,
        // so only one drag runs at a time.
        DockTabFolder fld = (DockTabFolder) event.widget;
        if (fld.isDragging()) {
            return false;
        }
        if (dragSource != null) {
            return false;
        }
        dragStart = new Point(event.x, event.y);
        // Capture keeps later moves and the release arriving at this folder even after the pointer
        // leaves it.
        fld.setCapture(true);
        return true;
    }

    /**
     * Update drag.
     *
     * @param event the event
     */
    private void updateDrag(Event event) {
        if (!dragging) {
            int xdiff = dragStart.x - event.x;
            int ydiff = dragStart.y - event.y;
            // Squared distances are compared. A move from (0,0) to (6,8) gives 36 + 64 = 100,
            // which is not below 100, so the drag starts; (5,5) gives 50 and is ignored.
            if (xdiff * xdiff + ydiff * ydiff < (DRAG_THRESHOLD * DRAG_THRESHOLD)) {
                return;
            }
            DockTabFolder fld = (DockTabFolder) event.widget;
            DTabItem dti = fld.getTabAt(dragStart);
            // Only a closable tab at the press point can be dragged; a press on empty tab area or
            // on a fixed tab abandons the gesture.
            if((dti == null) || (!dti.isClosable())){
                reset();
                return;
            }
            dragSource = fld;
            dragSource.setDragging(true);
            // The folder and the tab are kept as indices and looked up again in finishDrag.
            sourceIndex = fld.getOwner().getFolderList().indexOf(fld);
            itemIndex = fld.indexOf(dti);
            dragging = true;
        }

        // find who's underneath the mouse
        Control cursorControl = event.display.getCursorControl();

        // Highlight window under mouse
        if (cursorControl != null) {
            Shell newActiveShell = cursorControl.getShell();

            // The shell under the pointer is activated once per change, not on every move.
            if (newActiveShell != null && newActiveShell != activeShell) {
                newActiveShell.setActive();
                activeShell = newActiveShell;
            }
        }

        DockTabFolder fld = null;
        Control control = cursorControl;
        // Walks up from the control under the pointer to the nearest DockTabFolder, stopping at
        // the first Shell.
        while (control != null) {
            if (control instanceof DockTabFolder) {
                fld = (DockTabFolder) control;
                break;
            }
            if (control instanceof Shell) {
                // it's another Shell window
                break;
            }
            control = control.getParent();
        }
        // Maps the event point from the captured widget's coordinates to display coordinates,
        // because the pointer may be over another folder or window.
        Point p = event.display.map((Control) event.widget, null, event.x, event.y);
        if (fld != null) {
            Point loc = fld.getDisplayLocation();
            loc.x = p.x - loc.x;
            loc.y = p.y - loc.y;
            int tabheight = fld.getTabHeight();
            Rectangle r = fld.getBounds();
            // The drop zone is a band around the tab row, relative to the folder: x from
            // -tabheight up to the folder width, y from -tabheight up to +tabheight. With
            // tabheight 24 and width 300 it accepts x in [-24, 300) and y in [-24, 24).
            r.width += tabheight;
            r.height = 2 * tabheight;
            r.x = -tabheight;
            r.y = -tabheight;
            if (r.contains(loc)) {
                if (dropTarget != null && dropTarget != fld) {
                    dropTarget.clearDropTarget();
                }
                // The folder returns the insertion index that finishDrag later passes to moveTab.
                insertIndex = fld.updateDropTarget(loc);
                dropTarget = fld;
                dropPoint = loc;
                dragSource.setCursor(getDragCursor(event.display));
                return;
            }
        }
        // clear prev drop target
        if (dropTarget != null) {
            dropTarget.clearDropTarget();
            dropTarget = null;
        }
        dragSource.setCursor(getDragCursor(event.display));
        // Outside every drop zone the display point is kept, so finishDrag can detach the tab
        // there.
        dropPoint = p;
    }

    /**
     * Dispose.
     */
    public void dispose() {
        // A failing dispose is ignored, so the remaining cursors are still freed.
        Collection<Cursor> c = cursorCache.values();
        for(Cursor cursor : c){
            Logger.debug("disposing drag cursor");
            try{
                cursor.dispose();
            }catch(Exception e){
                // don't worry about it
            }
        }
    }

    /**
     * Gets the drag cursor.
     *
     * @param display the display
     * @return the drag cursor
     */
    private Cursor getDragCursor(Display display) {
        // Keyed by Display because a Cursor belongs to the display it was made on; the image is
        // converted once per display, with its hotspot at the top-left corner.
        Cursor cursor = (Cursor) cursorCache.get(display);
        if (cursor == null) {
            Logger.debug("Creating drag cursor");
            Image image = IconLoader.load(IconName.File);
            cursor = new Cursor(display, image.getImageData(), 0, 0);
            cursorCache.put(display, cursor);
        }
        return cursor;
    }

    /**
     * Finish drag.
     *
     * @param event the event
     */
    private void finishDrag(Event event) {
        // Capture is released on the folder that got the release before the code checks whether a
        // drag really happened.
        if(event.widget instanceof DockTabFolder && !WidgetUtils.isDisposed(event.widget)){
            ((DockTabFolder)event.widget).setCapture(false);
        }
        // A drop needs a source folder, its dragging flag, and the local flag that is set once the
        // threshold was passed; a simple click ends in reset().
        if (dragSource != null && dragSource.isDragging() && dragging) {
            DTabItem[] tabs = owner.getFolderList().get(sourceIndex).getTabs();
            // If the source folder now has fewer tabs than when the drag began, nothing is moved.
            if (tabs.length <= itemIndex) {
                reset();
                return;
            }
            DTabItem tabItem = tabs[itemIndex];
            // With a target folder the tab goes to the recorded insertion index; otherwise it is
            // detached at the last display point stored by updateDrag.
            if (dropTarget != null && dropPoint != null) {
                owner.moveTab(tabItem, dropTarget, insertIndex);
            } else {
                owner.detachTab(tabItem, dropPoint);
            }
            dragSource.setDragging(false);
            reset();
            // The source item is closed only after the move or detach and after the drag state has
            // been cleared.
            owner.closeTab(tabItem);
        } else {
            reset();
        }
    }
}
